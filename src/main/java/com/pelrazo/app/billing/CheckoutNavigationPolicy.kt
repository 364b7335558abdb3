/*
 * Decides which URLs the checkout web view may load or navigate to. create builds a policy from a
 * bare https origin, and "own" URLs must match its host and effective port. initialUrl accepts
 * only the own "/pay/" page carrying a ticket fragment. destination sorts navigations into
 * CheckoutDestination values. requestAllowed applies stricter rules per method and per frame, and
 * CheckoutCompletionPolicy reuses destination.
 */
package com.pelrazo.app.billing

import java.net.URI

internal class CheckoutNavigationPolicy private constructor(private val origin: URI) {
    companion object {
        /**
         * Letters, digits, "_" and "-", from 16 to 128 characters.
         */
        fun validCheckoutId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{16,128}"))

        fun create(
            origin: String?,
            path: String?,
        ): CheckoutNavigationPolicy? {
            // Only the "/pay/" path is accepted, and the stored origin never keeps it; own-page
            // checks use the fixed "/pay/" paths.
            if (origin.isNullOrBlank() || path != "/pay/" || origin.length > 2048) return null
            val uri = runCatching { URI(origin) }.getOrNull() ?: return null
            if (
                uri.scheme != "https" ||
                uri.host.isNullOrBlank() ||
                uri.rawUserInfo != null ||
                uri.rawQuery != null ||
                uri.rawFragment != null ||
                uri.rawPath !in listOf("", "/")
            ) {
                return null
            }
            // URI reports -1 when no port is given, which is allowed and treated as 443 below.
            if (uri.port != -1 && uri.port !in 1..65535) return null
            return CheckoutNavigationPolicy(uri)
        }
    }

    private fun parse(value: String): URI? {
        return runCatching {
            // Malformed input becomes null here rather than throwing, since runCatching also
            // absorbs URISyntaxException from the constructor.
            if (value.length !in 1..16_384 || value != value.trim() || value.any { it < ' ' || it == '\\' }) {
                null
            } else {
                URI(value).takeIf { it.rawUserInfo == null }
            }
        }.getOrNull()
    }

    /**
     * An explicit 443 and an absent port compare equal, so both spellings of the default port
     * match.
     */
    private fun port(uri: URI): Int = if (uri.port == -1) 443 else uri.port

    /**
     * Hosts match case-insensitively, but the scheme must be exactly https.
     */
    private fun own(uri: URI): Boolean =
        uri.scheme == "https" &&
            uri.host.equals(origin.host, ignoreCase = true) &&
            port(uri) == port(origin)

    /**
     * Unlike destination, the ticket fragment is required here: 64 lowercase hex digits.
     */
    fun initialUrl(value: String): Boolean {
        val uri = parse(value) ?: return false
        return own(uri) &&
            uri.rawPath == "/pay/" &&
            uri.rawQuery == null &&
            uri.rawFragment != null &&
            Regex("ticket=[a-f0-9]{64}").matches(uri.rawFragment)
    }

    fun destination(value: String): CheckoutDestination {
        val uri = parse(value) ?: return CheckoutDestination.BLOCKED
        // Later navigations within the own page may drop the fragment, but any fragment present
        // must still be a ticket.
        if (
            own(uri) &&
            uri.rawPath == "/pay/" &&
            uri.rawQuery == null &&
            (uri.rawFragment == null || Regex("ticket=[a-f0-9]{64}").matches(uri.rawFragment))
        ) {
            return CheckoutDestination.OWN_PAGE
        }
        // Matches only the fixed gateway path on the default port with a non-blank query.
        if (
            uri.scheme == "https" &&
            uri.host == "wx.tenpay.com" &&
            port(uri) == 443 &&
            uri.rawPath == "/cgi-bin/mmpayweb-bin/checkmweb" &&
            !uri.rawQuery.isNullOrBlank() &&
            uri.rawFragment == null
        ) {
            return CheckoutDestination.WECHAT_GATEWAY
        }
        // The app-scheme form must have no port, a non-blank query and no fragment.
        if (
            uri.scheme == "weixin" &&
            uri.host == "wap" &&
            uri.port == -1 &&
            uri.rawPath == "/pay" &&
            !uri.rawQuery.isNullOrBlank() &&
            uri.rawFragment == null
        ) {
            return CheckoutDestination.WECHAT_APP
        }
        return CheckoutDestination.BLOCKED
    }

    fun requestAllowed(value: String, method: String, mainFrame: Boolean): Boolean {
        val uri = parse(value) ?: return false
        // Top-level loads must be GET, and the WECHAT_APP scheme is refused here even though
        // destination recognises it.
        if (mainFrame) {
            return method == "GET" &&
                destination(value) in setOf(CheckoutDestination.OWN_PAGE, CheckoutDestination.WECHAT_GATEWAY)
        }
        // Sub-requests to the own origin are limited to a fixed table of paths, each with its
        // allowed methods.
        if (own(uri) && uri.rawQuery == null && uri.rawFragment == null) {
            return when (uri.rawPath) {
                "/pay/", "/pay/checkout.css", "/pay/checkout.js" -> method == "GET"
                "/pay/session" -> method == "GET" || method == "POST"
                "/pay/status" -> method == "GET"
                "/pay/start" -> method == "POST"
                else -> false
            }
        }
        // Other sub-requests pass only as GETs to the gateway host on port 443, with any path or
        // query.
        return uri.scheme == "https" &&
            uri.host == "wx.tenpay.com" &&
            port(uri) == 443 &&
            method == "GET" &&
            uri.rawFragment == null
    }
}
