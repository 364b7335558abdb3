/*
 * Looks up the id carried by a PlayById action in MediaLibrary; the item may be null.
 */
package com.pelrazo.app.player.impl

import androidx.media3.common.MediaItem

import com.pelrazo.app.player.api.PlayerAction
import com.pelrazo.app.player.impl.utils.MediaLibrary

private suspend fun playByIdItem(action: PlayerAction): MediaItem? {
    // Any other action type throws ClassCastException here.
    val id = (action as PlayerAction.PlayById).mediaId
    return MediaLibrary.getItem(id)
}
