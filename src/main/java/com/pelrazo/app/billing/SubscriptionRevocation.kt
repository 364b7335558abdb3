/*
 * Wraps a token that only code in this module can create or read.
 */
package com.pelrazo.app.billing

class SubscriptionRevocation internal constructor(internal val token: String)
