/*
 * Gathers liked songs, mix lists, play history and catalog cards into one value and converts it to
 * and from a JSON object, with read taking back the layout json produces.
 */
package `in`.selvotra.music

import org.json.JSONArray
import org.json.JSONObject

data class Collection(
    val likes: List<Song> = emptyList(),
    val lists: List<MixList> = emptyList(),
    val history: List<Played> = emptyList(),
    val catalog: List<CatalogCard> = emptyList(),
) {
    fun json() = obj(
        "likes" to JSONArray(likes.map { it.json() }),
        "catalog" to JSONArray(catalog.map { it.json() }),
        "lists" to JSONArray(lists.map {
            // Each track is wrapped in an object under song, so read must unwrap it with
            // getJSONObject.
            obj("id" to it.id, "name" to it.name, "tracks" to JSONArray(it.tracks.map { s -> obj("song" to s.json()) }))
        }),
        "history" to JSONArray(history.map {
            obj("song" to it.song.json(), "kind" to it.kind)
        }),
    )

    companion object {
        // A missing top-level array gives an empty list, but inside each list or history entry a
        // missing field makes getString or getJSONArray throw.
        fun read(o: JSONObject) = Collection(
            likes = o.optJSONArray("likes")?.objects().orEmpty().map { Song.saved(it) },
            lists = o.optJSONArray("lists")?.objects().orEmpty().map { list ->
                MixList(
                    list.getString("id"),
                    list.getString("name"),
                    list.getJSONArray("tracks").objects().map { Song.saved(it.getJSONObject("song")) },
                )
            },
            history = o.optJSONArray("history")?.objects().orEmpty().map {
                Played(Song.saved(it.getJSONObject("song")), it.getString("kind"))
            },
            catalog = o.optJSONArray("catalog")?.objects().orEmpty().map { CatalogCard.saved(it) },
        )
    }
}
