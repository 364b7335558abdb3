/*
 * Turns the id list of an UpdateList action into media items through MediaLibrary in one call.
 */
package com.pelrazo.app.player.impl

import androidx.media3.common.MediaItem

import com.pelrazo.app.player.api.PlayerAction
import com.pelrazo.app.player.impl.utils.MediaLibrary

private suspend fun updateListItems(action: PlayerAction): List<MediaItem> {
    // Any other action type throws ClassCastException.
    val ids = (action as PlayerAction.UpdateList).mediaIds
    return MediaLibrary.mediaIdToMediaItems(ids)
}
