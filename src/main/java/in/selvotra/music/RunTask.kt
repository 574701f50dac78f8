/*
 * Runs an action and turns any failure except cancellation into a user notice.
 */
package `in`.selvotra.music

import java.util.concurrent.CancellationException

internal suspend fun runTask(action: suspend () -> Unit) {
    try { action() } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { Store.notice = cause.message ?: "Please try again." }
}
