/*
 * Pairs each acquire with a release of the same instance and counts owners under one lock.
 */
package com.pelrazo.app.manager

// Reference-counted holder: the value is created on the first acquire and
// closed once the last owner releases it.
class SharedServerLease<T : Any>(
    private val create: () -> T,
    private val close: (T) -> Unit,
) {
    private var value: T? = null
    private var owners = 0

    @Synchronized
    fun acquire(): T {
        // Only the first acquire after a full release calls create.
        val current = value ?: create().also { value = it }
        owners++
        return current
    }

    @Synchronized
    fun release(resource: T) {
        // A release of an instance already closed by an earlier cycle changes nothing.
        if (resource !== value) return  // not the currently held value
        check(owners > 0)
        owners--
        if (owners == 0) {
            value = null
            close(resource)
        }
    }
}
