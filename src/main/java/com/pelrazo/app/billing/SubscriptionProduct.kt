/*
 * Immutable value holding one subscription offer's sku, title, currency, integer amountMinor and
 * period.
 */
package com.pelrazo.app.billing

data class SubscriptionProduct(val sku: String, val title: String, val currency: String, val amountMinor: Int, val period: String)
