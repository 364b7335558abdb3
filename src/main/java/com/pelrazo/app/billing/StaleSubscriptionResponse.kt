/*
 * Package-internal exception whose message is always the fixed text STALE_SUBSCRIPTION_RESPONSE.
 */
package com.pelrazo.app.billing

internal class StaleSubscriptionResponse : Exception("STALE_SUBSCRIPTION_RESPONSE")
