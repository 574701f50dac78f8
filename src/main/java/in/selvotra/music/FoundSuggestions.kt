/*
 * Suspends until moreLikeThis emits a finished result for this song's id.
 */
package `in`.selvotra.music

import kotlinx.coroutines.flow.first

internal suspend fun foundSuggestions(seed: Song) = PlaybackService.moreLikeThis.first { it.seed == seed.id && !it.loading }
