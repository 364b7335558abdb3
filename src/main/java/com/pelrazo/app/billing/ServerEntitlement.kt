/*
 * The entitlement the payments backend reports for the signed-in account; timestamps are ISO-8601
 * text, checked by SubscriptionRepository.applyVerified before anything trusts them.
 */
package com.pelrazo.app.billing

data class ServerEntitlement(
    val active: Boolean,
    val expiresAt: String?,
    val pendingOrder: PurchaseOrder?,
    val accountId: String,
    val serverTime: String,
    val accessValidUntil: String?,
    val sessionExpiresAt: String?,
)
