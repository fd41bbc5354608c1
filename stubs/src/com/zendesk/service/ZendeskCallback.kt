/*
 * Stands in for the Zendesk SDK's service callbacks (com.zendesk.service), which are not served anywhere
 * reachable: the answer of a provider call, delivered on the main thread.
 */
package com.zendesk.service

abstract class ZendeskCallback<T> {
    abstract fun onSuccess(result: T?)
    abstract fun onError(error: ErrorResponse?)
}

class ErrorResponse(val reason: String)
