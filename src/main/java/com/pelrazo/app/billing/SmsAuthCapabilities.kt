/*
 * Holds SMS sign-in settings, and available is true only when enabled, "+86" is among countryCodes
 * and codeLength is 6.
 */
package com.pelrazo.app.billing

data class SmsAuthCapabilities(
    val enabled: Boolean,
    val countryCodes: List<String>,
    val codeLength: Int,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int
) { val available: Boolean get() = enabled && "+86" in countryCodes && codeLength == 6 }
