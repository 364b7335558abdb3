/*
 * Every five seconds, stores the current item's playback position under its media id, so playback
 * can later resume near there.
 */
package com.pelrazo.app.player.impl

import kotlinx.coroutines.delay

import timber.log.Timber

private suspend fun SpicaPlayer.savePositionPeriodically() {
    while (true) {
        val intervalMs = 5000L
        delay(intervalMs)
        try {
            // With no browser or no current item, the save is skipped.
            browserInstance?.let { browser ->
                val currentItem = _currentMediaItem.value
                if (currentItem != null) {
                    val position = positionOf(browser)
                    val duration = durationOf(browser)

                    // Only save if position is meaningful (not 0 and not at the very end)
                    if (position > 0 && (duration <= 0 || position < duration)) {
                        // A non-positive duration does not block saving, so position 3000 with
                        // duration 0 is stored.
                        playerKVUtils.savePlaybackPosition(currentItem.mediaId, position)
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are only logged, so the loop keeps running.
            Timber.tag(TAG).w(e, "Periodic position save failed")
        }
    }
}
