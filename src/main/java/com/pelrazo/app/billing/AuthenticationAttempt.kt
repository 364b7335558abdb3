/*
 * A one-shot flag guarded by the instance lock: claim returns true exactly once, unless cancel ran
 * first.
 */
package com.pelrazo.app.billing

class AuthenticationAttempt {
    private var active = true

    val isActive: Boolean
        @Synchronized get() = active

    @Synchronized
    fun cancel() {
        active = false
    }

    @Synchronized
    fun claim(): Boolean =
        if (active) {
            active = false
            true
        } else {
            false
        }
}
