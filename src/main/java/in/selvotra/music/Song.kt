/*
 * Song holds a track's metadata plus stream URLs keyed by numeric quality. json writes everything
 * except urls, which saved reads back, so restored songs have no streams. catalog parses a richer
 * object and keeps only HTTPS download URLs. stream then picks one URL for a bitrate cap.
 */
package `in`.selvotra.music

import org.json.JSONObject

data class Song(
    val id: String,
    val name: String,
    val artist: String,
    val art: String,
    /** quality → url */
    val urls: Map<Int, String> = emptyMap(),
    val artistId: String = "",
    val albumId: String = "",
    val album: String = "",
) {
    fun json() = obj(
        "id" to id, "name" to name, "artist" to artist, "art" to art,
        "artistId" to artistId, "albumId" to albumId, "album" to album,
    )

    /** Pick the highest available bitrate ≤ [rate] (falls back to the lowest). */
    fun stream(rate: Int): String? {
        // Example: with qualities 96, 160 and 320 and rate 200, 160 is chosen; rate 50 falls back
        // to 96; empty urls gives null.
        val exact = urls.filterKeys { it <= rate }
        return (exact.maxByOrNull { it.key } ?: urls.minByOrNull { it.key })?.value
    }

    companion object {
        fun saved(o: JSONObject) = Song(
            o.getString("id"), o.optString("name"), o.optString("artist"), o.optString("art"),
            artistId = o.optString("artistId"), albumId = o.optString("albumId"),
            album = o.optString("album"),
        )

        fun catalog(o: JSONObject): Song {
            val artists = o.optJSONObject("artists")
            // A missing artists or primary list leaves artist and artistId empty.
            val primary = artists?.optJSONArray("primary")?.objects().orEmpty()
            val urls = o.optJSONArray("downloadUrl")?.objects().orEmpty().mapNotNull {
                // "320kbps" yields 320; entries without leading digits are dropped, and toMap
                // keeps the last duplicate quality.
                val q = it.optString("quality").takeWhile(Char::isDigit).toIntOrNull() ?: return@mapNotNull null
                val u = it.optString("url")
                if (u.startsWith("https://")) q to u else null   // only HTTPS streams are kept
            }.toMap()
            return Song(
                id = o.getString("id"),
                name = decoded(o.optString("name")),
                artist = decoded(primary.joinToString { it.optString("name") }),
                art = o.optJSONArray("image")?.objects()?.lastOrNull()?.optString("url").orEmpty(),
                urls = urls,
                artistId = primary.firstOrNull()?.optString("id").orEmpty(),
                albumId = o.optJSONObject("album")?.optString("id").orEmpty(),
                album = decoded(o.optJSONObject("album")?.optString("name") ?: ""),
            )
        }
    }
}
