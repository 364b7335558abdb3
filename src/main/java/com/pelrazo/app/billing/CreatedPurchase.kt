/*
 * Pairs a purchase order with an optional payment JSON object.
 */
package com.pelrazo.app.billing

import org.json.JSONObject

data class CreatedPurchase(
    val order: PurchaseOrder,
    val payment: JSONObject?,
)
