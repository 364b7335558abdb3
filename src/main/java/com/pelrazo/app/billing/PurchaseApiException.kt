/*
 * Carries a server error code and an optional retry delay in seconds.
 */
package com.pelrazo.app.billing

class PurchaseApiException(val code: String, val retryAfterSeconds: Int? = null) : Exception(code)
