/*
 * What survives a restart for the signed-in account: its session, the order still awaiting payment
 * and the checkout started for it.
 */
package com.pelrazo.app.billing

data class PurchaseStoredState(
    val session: PurchaseSession,
    val pending: PendingPurchase? = null,
    val checkout: PendingCheckout? = null,
)
