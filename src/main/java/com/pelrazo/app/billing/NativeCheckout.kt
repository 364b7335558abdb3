/*
 * Holds a checkout session's id, payment URL, expiry string and optional order.
 */
package com.pelrazo.app.billing

data class NativeCheckout(
    val id: String,
    val url: String,
    val expiresAt: String,
    val order: PurchaseOrder?
)
