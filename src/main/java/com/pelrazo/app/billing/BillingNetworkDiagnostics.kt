/*
 * Maps known billing request paths to fixed route labels and writes one info log line per event,
 * skipping unmatched paths; an error contributes only up to three sanitized class names from its
 * cause chain.
 */
package com.pelrazo.app.billing

import android.util.Log

object BillingNetworkDiagnostics {
    fun route(path: String): String =
        when {
            path == "/v1/checkouts" -> "checkout_create"
            // Only paths with a further segment match here, since the bare path was matched
            // exactly above.
            path.startsWith("/v1/checkouts/") -> "checkout_status"
            path == "/v1/catalog" -> "catalog"
            path == "/v1/entitlement" -> "entitlement"
            path == "/pay/" -> "cashier_page"
            path == "/pay/session" -> "cashier_session"
            path == "/pay/start" -> "cashier_start"
            path == "/pay/status" -> "cashier_status"
            else -> "other"
        }

    fun record(
        path: String,
        event: String,
        value: Int = 0,
        elapsedMs: Long = 0L,
        error: Throwable? = null,
    ) {
        val name = route(path)
        // Unmatched path text is never written to the log.
        if (name == "other") return
        // Up to three exception class names from the cause chain, sanitized
        val types =
            generateSequence(error) { it.cause }
                .take(3)
                .joinToString(",") {
                    it.javaClass.simpleName
                        .replace(Regex("[^A-Za-z0-9_]"), "")
                        .take(64)
                }
        // A failing log call is caught here and does not reach the caller.
        runCatching {
            Log.i(
                "PelrazoBilling",
                "route=$name event=$event value=$value ms=$elapsedMs types=$types",
            )
        }
    }
}
