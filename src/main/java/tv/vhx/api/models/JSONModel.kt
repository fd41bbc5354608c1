package tv.vhx.api.models

/** Base of the models read from the API's JSON. */
open class JSONModel
