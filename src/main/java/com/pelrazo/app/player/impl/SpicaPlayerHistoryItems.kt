/*
 * Loads saved history entries from playerKVUtils and converts each to a MediaItem, keeping their
 * order.
 */
package com.pelrazo.app.player.impl

import androidx.media3.common.MediaItem

import com.pelrazo.app.player.impl.utils.toMediaItem

private suspend fun SpicaPlayer.historyMediaItems(): List<MediaItem> {
    return playerKVUtils.getHistoryItems().map { it.toMediaItem() }
}
