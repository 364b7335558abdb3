/*
 * Recognises the checkout completion URL and decides whether the app may return from checkout
 * without user action. parse needs a CheckoutNavigationPolicy: the URL's scheme and authority must
 * count as OWN_PAGE under it. canAutoReturn then checks a SubscriptionRefresh against the checkout
 * this screen owns.
 */
package com.pelrazo.app.billing

import java.net.URI

internal object CheckoutCompletionPolicy {
    fun parse(
        value: String,
        policy: CheckoutNavigationPolicy?,
    ): CheckoutCompletion? {
        // A missing policy, an empty or over-long value, surrounding whitespace, control
        // characters or backslashes all yield null before any parsing.
        if (policy == null || value.length !in 1..2048 || value != value.trim()) return null
        if (value.any { it < ' ' || it == '\\' }) return null
        val parsed =
            runCatching { URI(value) }.getOrNull()?.takeIf {
                it.rawUserInfo == null && it.rawPath == "/pay/complete" && it.rawQuery == null
            } ?: return null
        // This rebuilds the origin with the "/pay/" path, so the host and port are judged by the
        // same rule as the checkout page itself.
        if (
            policy.destination("${parsed.scheme}://${parsed.rawAuthority}/pay/") != CheckoutDestination.OWN_PAGE
        ) {
            return null
        }
        // matchEntire needs this exact key order and nothing extra: "c" plus 32 hex digits, then
        // "m" plus 30 hex digits; a missing fragment becomes "" and fails.
        val match =
            Regex("checkoutId=(c[a-f0-9]{32})&orderId=(m[a-f0-9]{30})").matchEntire(
                parsed.rawFragment ?: "",
            ) ?: return null
        return CheckoutCompletion(match.groupValues[1], match.groupValues[2])
    }

    fun canAutoReturn(
        result: SubscriptionRefresh,
        checkoutId: String,
        expectedGeneration: Long,
        foreground: Boolean,
        ownsVisibleCheckout: Boolean,
    ): Boolean {
        val completion = result.checkoutCompletion ?: return false
        // Every condition must hold, and the id formats are checked again here, so a completion
        // built elsewhere cannot pass with malformed ids.
        return foreground &&
            ownsVisibleCheckout &&
            result.orderStatus == "paid" &&
            result.snapshot.accountGeneration == expectedGeneration &&
            result.snapshot.status == SubscriptionStatus.VERIFIED_ACTIVE &&
            result.snapshot.hasVerifiedAccess &&
            completion.checkoutId == checkoutId &&
            checkoutId.matches(Regex("c[a-f0-9]{32}")) &&
            completion.orderId.matches(Regex("m[a-f0-9]{30}"))
    }
}
