package tv.vhx.api.models

import tv.vhx.api.response.Pagination

/** One page of a list (a user's my list, comments, play states; base of the collection items and search pages). */
open class ItemListPage<T>(
    val items: List<T> = emptyList(),
    val pagination: Pagination = Pagination(),
) : JSONModel()
