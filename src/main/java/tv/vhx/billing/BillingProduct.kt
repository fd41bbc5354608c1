package tv.vhx.billing

/** A product of the store's billing (subscription or in-app purchase), by its store id. */
class BillingProduct(val sku: String)
