package `in`.selvotra.music

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun playsASearchResult() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        Host.servers()
        val service = Host.service()
        Host.launch()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Selvotra Music") > 0 }
        compose.onNodeWithText("Search").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("monsoon")
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("songs for") > 0 }
        compose.onAllNodesWithText("Velvet Monsoon", substring = true).onFirst().performClick()
        for (i in 0 until 20) { Thread.sleep(300); compose.waitForIdle(); println("DBG notice=${Store.notice} exo=${service.get().exo.currentMediaItem?.mediaId} state=${service.get().exo.playbackState} err=${service.get().exo.playerError}") }
        compose.waitUntil(10_000) { service.get().exo.currentMediaItem != null }
        Thread.sleep(3000)
        compose.waitForIdle()
        val exo = service.get().exo
        println("STATE ${exo.javaClass} ${exo.playbackState} ${exo.playerError} ${exo.isPlaying} ${exo.currentPosition} ${exo.mediaItemCount}")
    }
}
