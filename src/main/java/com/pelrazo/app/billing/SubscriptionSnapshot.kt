/*
 * Immutable view of subscription state. accountId and entitlement may be null, and
 * accountGeneration is a Long.
 */
package com.pelrazo.app.billing

data class SubscriptionSnapshot(
    val status: SubscriptionStatus,
    val accountId: String?,
    val hasVerifiedAccess: Boolean,
    val entitlement: ServerEntitlement?,
    val accountGeneration: Long
)
