/*
 * Tracks an in-progress checkout for a SKU, with optional fields defaulting to empty or false.
 */
package com.pelrazo.app.billing

data class PendingCheckout(
    val sku: String,
    val key: String,
    val id: String = "",
    val orderId: String = "",
    val terminal: Boolean = false
)
