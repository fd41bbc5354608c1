/*
 * Outcome of an access check: granted, or denied with a reason.
 */
package tv.vhx.controllers.access

sealed class AccessResult {
    object Granted : AccessResult()

    data class AccessDenied(val reason: Reason) : AccessResult() {
        enum class Reason { SIGN_IN_REQUIRED, SUBSCRIPTION_REQUIRED }
    }
}
