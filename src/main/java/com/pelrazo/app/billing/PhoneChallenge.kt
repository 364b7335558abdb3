/*
 * Server reply describing a sent code; the phone mask may be absent.
 */
package com.pelrazo.app.billing

data class PhoneChallenge(val id: String, val expiresAt: String, val resendAfterSeconds: Int, val phoneMasked: String?)
