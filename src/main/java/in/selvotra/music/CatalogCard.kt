/*
 * Holds one catalog entry as five strings and moves it between JSON forms: from builds a card from
 * a fetched object, json writes it out and saved reads that form back.
 */
package `in`.selvotra.music

import org.json.JSONObject

data class CatalogCard(val kind: String, val id: String, val name: String, val art: String, val note: String) {
    fun json() = obj("kind" to kind, "id" to id, "name" to name, "art" to art, "note" to note)

    companion object {
        fun saved(o: JSONObject) = CatalogCard(
            o.getString("kind"), o.getString("id"), o.getString("name"), o.optString("art"), o.optString("note")
        )

        fun from(kind: String, o: JSONObject): CatalogCard {
            val title = decoded(o.optString("name"))
            // Uses the url of the last image entry; a missing or empty array leaves art empty.
            val art = o.optJSONArray("image")
                ?.objects()
                ?.lastOrNull()
                ?.optString("url")
                .orEmpty()
            // A missing year comes back as the literal text "null"
            val note = o.optString("year").let { if (it == "null") "" else it }
            return CatalogCard(kind, o.getString("id"), title, art, note)
        }
    }
}
