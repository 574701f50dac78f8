package `in`.selvotra.music

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput

fun ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

fun ComposeTestRule.waitText(text: String) = waitUntil(15_000) { onAllNodesWithTextCount(text) > 0 }

/** Waits for a condition on state outside Compose, running the main looper meanwhile. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(15_000) {
    waitForIdle()
    condition()
}

fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    waitText(text)
    onAllNodesWithText(text, substring = substring).onFirst().performClick()
}

fun ComposeTestRule.tapDescribed(description: String) {
    waitUntil(15_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithContentDescription(description).onFirst().performClick()
}

fun ComposeTestRule.type(text: String) = onAllNodes(hasSetTextAction()).onLast().performTextInput(text)

/** Opens the app as its host does, once the controller has connected. */
fun ComposeTestRule.openApp() = Host.run {
    servers()
    // Nothing follows a song of its own accord here: a test's queue stays as it set it.
    Store.prefs.edit().putBoolean("autoplay", false).apply()
    val service = service()
    val activity = launch()
    waitText("Selvotra Music")
    service to activity
}

fun ComposeTestRule.search(query: String) {
    tap("Search")
    type(query)
    waitText("songs for")
}

fun ComposeTestRule.onAllNodesWithContentDescriptionCount(text: String) =
    onAllNodesWithContentDescription(text, substring = true).fetchSemanticsNodes().size
