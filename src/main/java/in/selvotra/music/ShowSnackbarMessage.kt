/*
 * Suspends while the snackbar shows the message, until it is dismissed or times out.
 */
package `in`.selvotra.music

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSnackbarMessage(host: SnackbarHostState, message: String) { host.showSnackbar(message) }
