package `in`.selvotra.music

import kotlin.jvm.internal.Lambda

// Default per-item lambda of items(): always yields null.
object CatalogItemsKeyLambda : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
