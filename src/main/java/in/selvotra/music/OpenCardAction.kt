/*
 * Wraps a card and a callback as a no-argument function that opens the card.
 */
package `in`.selvotra.music

internal class OpenCardAction(private val open: (CatalogCard) -> Unit, private val card: CatalogCard) : () -> Unit {
    override fun invoke() = open(card)
}
