/*
 * Pairs a purchase order and server entitlement with optional payment JSON.
 */
package com.pelrazo.app.billing

import org.json.JSONObject

data class CheckedPurchase(
    val order: PurchaseOrder,
    val entitlement: ServerEntitlement,
    val payment: JSONObject?,
)
