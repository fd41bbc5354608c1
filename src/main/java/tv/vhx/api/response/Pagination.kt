package tv.vhx.api.response

/** Where a page sits in its list: 1-based page number, page size, total count. */
data class Pagination(
    val page: Int = 1,
    val perPage: Int = 0,
    val total: Int = 0,
    val hasNextPage: Boolean = false,
)
