/*
 * Issues one-use purchase tokens that are valid only while the screen stays resumed. All methods
 * are synchronized, so the state is shared safely across threads.
 */
package com.pelrazo.app.billing

internal class ForegroundPurchasePolicy {
    private var resumed = false
    private var serial = 0L
    private var pending: Long? = null

    @Synchronized fun onResume() {
        resumed = true
    }

    @Synchronized fun onPause() {
        resumed = false
        pending = null
    }

    @Synchronized fun isResumed(): Boolean = resumed

    @Synchronized fun begin(): Long? {
        if (!resumed) return null
        // Each call issues a new serial and replaces any earlier pending token. After begin
        // returns 1 and then 2, consume(1) fails and consume(2) succeeds.
        pending = ++serial
        return pending
    }

    @Synchronized fun isCurrent(purchase: Long): Boolean = resumed && pending == purchase

    /**
     * A token succeeds once; a pause or a repeat call returns false.
     */
    @Synchronized fun consume(purchase: Long): Boolean {
        if (!resumed || pending != purchase) return false
        pending = null
        return true
    }
}
