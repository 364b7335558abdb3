/*
 * Gives callers a fixed status saying integration testing is unavailable and inactive, and refuses
 * every capture, apply or stop request.
 */
package com.pelrazo.app.analytics

import android.content.Context
import android.content.Intent
import org.json.JSONObject

// Release build: integration testing is unavailable, so every operation is a no-op.
object UmengIntegrationTest {
    fun status(): JSONObject = JSONObject().apply {
        put("available", false)
        put("pending", false)
        put("active", false)
        put("lastResult", "unavailable_in_release")
    }

    /**
     * Returns false for any intent, including null, without reading it.
     */
    fun captureIntent(intent: Intent?): Boolean = false

    fun applyIfReady(context: Context): Boolean = false

    fun stop(context: Context): Boolean = false
}
