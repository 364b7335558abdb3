/*
 * Pairs a snapshot with a nullable order status, and checkoutCompletion is null unless given.
 */
package com.pelrazo.app.billing

data class SubscriptionRefresh(val snapshot: SubscriptionSnapshot, val orderStatus: String?, val checkoutCompletion: CheckoutCompletion? = null)
