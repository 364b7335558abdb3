/*
 * Records a purchase awaiting completion: SKU, provider, key and an optional order id.
 */
package com.pelrazo.app.billing

data class PendingPurchase(
    val sku: String,
    val provider: String,
    val key: String,
    val orderId: String = ""
)
