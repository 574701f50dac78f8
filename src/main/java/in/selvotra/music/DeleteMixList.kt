/*
 * Deletes the list by id, then resets section to an empty string.
 */
package `in`.selvotra.music

import androidx.compose.runtime.MutableState

internal suspend fun deleteMixList(list: MixList, section: MutableState<String>) { Store.deleteList(list.id); section.value = "" }
