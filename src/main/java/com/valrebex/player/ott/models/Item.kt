package com.valrebex.player.ott.models

/** Anything the catalogue lists: videos, collections, products, live events, extras. */
interface Item {
    val id: Long
    /**
     * May be null, so callers must handle items without a title.
     */
    val title: String?
}
