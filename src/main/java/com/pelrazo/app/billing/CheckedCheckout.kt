/*
 * Holds a checkout id with its optional order and server entitlement.
 */
package com.pelrazo.app.billing

data class CheckedCheckout(
    val id: String,
    val order: PurchaseOrder?,
    val entitlement: ServerEntitlement,
)
