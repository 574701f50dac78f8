/*
 * Saves name via Store, passing the existing list's id, or null when list is null.
 */
package `in`.selvotra.music

internal suspend fun storeList(name: String, list: MixList?) { Store.list(name, list?.id) }
