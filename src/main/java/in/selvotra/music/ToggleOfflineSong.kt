/*
 * Adds or removes an offline copy, then sets the matching notice.
 */
package `in`.selvotra.music

internal suspend fun toggleOfflineSong(song: Song, downloaded: Boolean) {
    Offline.change(song, downloaded)
    Store.notice = if (downloaded) "Download removed" else "Available offline"
}
