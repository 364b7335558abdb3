/*
 * Holds the checkout and order ids read from a completion fragment.
 */
package com.pelrazo.app.billing

data class CheckoutCompletion(
    val checkoutId: String,
    val orderId: String,
)
