// Stand-in for the servers music-api.example, lrclib.net, trends-db.example and backend.example,
// written for the tests/host. This file: generated audio (WAV) and cover art (PNG).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Media {
    private Media() {}

    static final int SAMPLE_RATE = 8000, SECONDS = 3;

    /** Tone pitch in Hz, 200..799, stable for a song id. */
    static int pitch(String songId) { return 200 + Math.floorMod(songId.hashCode(), 600); }

    /** Amplitude 0.05..0.9 growing with the bitrate: 96 -> 0.24, 160 -> 0.4, 320 -> 0.8. */
    static double volume(int rate) { return Math.max(0.05, Math.min(0.9, rate / 400.0)); }

    /** Mono WAV, 8000 Hz, 3 s of a sine tone with 20 ms fades: PCM 16-bit, or with mulaw 8-bit G.711 mu-law (format tag 7). */
    static byte[] wav(String songId, int rate, boolean mulaw) {
        int n = SAMPLE_RATE * SECONDS, fade = SAMPLE_RATE / 50, size = mulaw ? 1 : 2;
        ByteBuffer b = ByteBuffer.allocate(44 + size * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put(ascii("RIFF")).putInt(36 + size * n).put(ascii("WAVE"));
        b.put(ascii("fmt ")).putInt(16).putShort((short) (mulaw ? 7 : 1)).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * size).putShort((short) size).putShort((short) (8 * size));
        b.put(ascii("data")).putInt(size * n);
        double amp = volume(rate) * Short.MAX_VALUE, w = 2 * Math.PI * pitch(songId) / SAMPLE_RATE;
        for (int i = 0; i < n; i++) {
            double env = Math.min(1.0, Math.min(i, n - 1 - i) / (double) fade);
            short v = (short) Math.round(amp * env * Math.sin(w * i));
            if (mulaw) b.put(mulaw(v)); else b.putShort(v);
        }
        return b.array();
    }

    /** G.711 mu-law encoding of one 16-bit sample (bias 0x84, clip 32635). */
    static byte mulaw(short sample) {
        int s = sample, sign = s < 0 ? 0x80 : 0;
        s = Math.min(32635, Math.abs(s)) + 0x84;
        int exp = 7;
        for (int mask = 0x4000; (s & mask) == 0 && exp > 0; exp--, mask >>= 1) {}
        return (byte) ~(sign | exp << 4 | (s >> (exp + 3) & 0x0F));
    }

    /** A size x size PNG (8-bit RGB) filled with one colour derived from the id. */
    static byte[] png(String id, int size) {
        int h = id.hashCode() * 0x9E3779B1;
        byte r = (byte) (64 + (h & 0x7f)), g = (byte) (64 + (h >>> 8 & 0x7f)), bl = (byte) (64 + (h >>> 16 & 0x7f));
        int row = 1 + 3 * size;
        byte[] raw = new byte[row * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int o = y * row + 1 + 3 * x;
                raw[o] = r; raw[o + 1] = g; raw[o + 2] = bl;
            }
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        d.end();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2);
            chunk(out, "IHDR", ihdr.array()); // compression, filter and interlace stay 0
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(ascii(type));
        crc.update(data);
        d.writeInt(data.length);
        d.write(ascii(type));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.US_ASCII); }
}
