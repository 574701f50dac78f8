/*
 * A no-argument function that passes its fixed card to onOpen when invoked.
 */
package `in`.selvotra.music

internal class CatalogOpenAction(
    private val onOpen: (CatalogCard) -> Unit,
    private val card: CatalogCard
) : () -> Unit {
    override fun invoke() {
        onOpen(card)
    }
}
