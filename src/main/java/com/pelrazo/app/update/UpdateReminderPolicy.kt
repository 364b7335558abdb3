/*
 * Decides when an update check is due and whether a found version warrants a prompt.
 */
package com.pelrazo.app.update

// latest==prompted 时不再弹(同版本只提醒一次)。
object UpdateReminderPolicy {
    const val SUCCESS_INTERVAL = 6 * 60 * 60 * 1000L
    const val FAILURE_INTERVAL = 5 * 60 * 1000L

    fun shouldPrompt(installed: Long, latest: Long, prompted: Long): Boolean =
        available(installed, latest) && latest > prompted

    fun available(installed: Long, latest: Long): Boolean = latest > installed

    fun due(now: Long, lastAttempt: Long, lastSucceeded: Boolean): Boolean {
        // Zero means no check yet; a clock moved backwards also forces one.
        if (lastAttempt == 0L || now < lastAttempt) return true
        // Failed checks retry after five minutes, successful ones wait six hours.
        val interval = if (lastSucceeded) SUCCESS_INTERVAL else FAILURE_INTERVAL
        return now - lastAttempt >= interval
    }
}
