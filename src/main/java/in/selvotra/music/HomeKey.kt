/*
 * Groups a date, account, likes and listen pairs into one comparable value.
 */
package `in`.selvotra.music

import java.time.LocalDate

internal data class HomeKey(
    val date: LocalDate,
    val account: String,
    val likes: List<String>,
    val listens: List<Pair<String, String>>
)
