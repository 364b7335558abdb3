/*
 * Permits a checkout launch only after a recent touch made while the screen was resumed. A pause
 * clears any recorded touch.
 */
package com.pelrazo.app.billing

internal class CheckoutLaunchPolicy(
    private val elapsedMs: () -> Long,
) {
    private var resumed = false
    private var gestureAt: Long? = null

    fun onResume() {
        resumed = true
    }

    fun onPause() {
        resumed = false
        gestureAt = null
    }

    fun touched() {
        if (resumed) gestureAt = elapsedMs()
    }

    fun consume(): Boolean {
        val started = gestureAt ?: return false
        val elapsed = elapsedMs() - started
        // The also step runs only if the checks before it pass, so each touch is used once. For
        // example, a touch at 1000 and consume at 30000 gives 29000, which passes. A touch older
        // than 60 s, or a negative elapsed time, gives false and the touch stays recorded.
        return resumed && elapsed in 0..60_000L && true.also { gestureAt = null }
    }
}
