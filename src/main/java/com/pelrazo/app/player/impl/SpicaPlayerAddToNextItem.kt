/*
 * Looks up the id carried by an AddToNext action in MediaLibrary; the item may be null.
 */
package com.pelrazo.app.player.impl

import androidx.media3.common.MediaItem

import com.pelrazo.app.player.api.PlayerAction
import com.pelrazo.app.player.impl.utils.MediaLibrary

private suspend fun addToNextItem(action: PlayerAction): MediaItem? {
    // Any other action type throws ClassCastException here.
    val id = (action as PlayerAction.AddToNext).mediaId
    return MediaLibrary.getItem(id)
}
