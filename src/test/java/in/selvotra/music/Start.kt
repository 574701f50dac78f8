package `in`.selvotra.music

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, its host here: `mvn -B test -Dtest=Start` starts the
 * stand-in servers, binds PlaybackService, opens MusicActivity and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h960dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun close() = Host.close()

    @Test
    fun start() {
        Host.servers()
        Host.service()
        val activity = Host.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Selvotra Music") > 0 }
        compose.onNodeWithContentDescription("Settings").assertExists()
        compose.onNodeWithText("Library").assertExists()
        // Home's three shelves: trending, the day's topic and the library's.
        compose.waitUntil(20_000) { compose.onAllNodesWithTextCount("Play all") == 3 }
        val view = activity.get().window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // No web version left a library on this device: nothing to migrate, ever.
        assertTrue(Store.prefs.getBoolean("migration-done", false))
    }
}
