/*
 * Reads the browser's current duration, switching to Dispatchers.Main so any coroutine can call
 * it.
 */
package com.pelrazo.app.player.impl

import androidx.media3.session.MediaBrowser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun durationOf(browser: MediaBrowser): Long =
    withContext(Dispatchers.Main) { browser.duration }
