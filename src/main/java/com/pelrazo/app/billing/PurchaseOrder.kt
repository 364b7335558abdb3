package com.pelrazo.app.billing

/** 订单信息。 */
data class PurchaseOrder(
    val id: String,
    val sku: String,
    val provider: String,
    val status: String,
    val amountMinor: Int,
    val currency: String
)
