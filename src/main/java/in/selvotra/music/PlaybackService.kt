package `in`.selvotra.music

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

/**
 * MediaMetadata has no fields for these ids, so they go in extras, and song() reads them back.
 */
fun Song.item(url: String): MediaItem = MediaItem.Builder().setMediaId(id).setUri(url)
    .setMediaMetadata(
        MediaMetadata.Builder().setTitle(name).setArtist(artist).setAlbumTitle(album)
            .setExtras(Bundle().apply {
                putString("artistId", artistId)
                putString("albumId", albumId)
            })
            .setArtworkUri(art.takeIf { it.isNotBlank() }?.let { Uri.parse(it) }).build()
    ).build()

/**
 * Missing metadata becomes an empty string; blank artwork was stored as no URI.
 */
fun MediaItem.song() = Song(
    mediaId, mediaMetadata.title?.toString() ?: "", mediaMetadata.artist?.toString() ?: "",
    mediaMetadata.artworkUri?.toString() ?: "",
    artistId = mediaMetadata.extras?.getString("artistId") ?: "",
    albumId = mediaMetadata.extras?.getString("albumId") ?: "",
    album = mediaMetadata.albumTitle?.toString() ?: ""
)

val frequencies = listOf(60, 150, 400, 1000, 3000, 10000)
