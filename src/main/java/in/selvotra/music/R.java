package in.selvotra.music;

public final class R {

	public static final class drawable {
		public static int icon = 0x7f040007;
		public static int music_launch = 0x7f040054;

		private drawable() {
		}
	}

	public static final class style {
		public static int MusicLaunch = 0x7f090005;

		private style() {
		}
	}

	private R() {
	}
}
