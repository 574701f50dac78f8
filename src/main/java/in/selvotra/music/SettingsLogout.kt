/*
 * Signs out by handing off to the store's logout, suspending until it returns.
 */
package `in`.selvotra.music

internal suspend fun logoutFromSettings() {
    Store.logout()
}
