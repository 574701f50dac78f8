package `in`.selvotra.music

/** Suggested tracks for a seed, with a loading flag. */
data class TrackSuggestions(
    val seed: String = "",
    val tracks: List<Song> = emptyList(),
    val loading: Boolean = false,
)
