/*
 * Suspending helper that passes the given song straight to Store.like.
 */
package `in`.selvotra.music

internal suspend fun likeSong(s: Song) {
    Store.like(s)
}
