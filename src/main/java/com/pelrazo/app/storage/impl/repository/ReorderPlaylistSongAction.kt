/*
 * Loads a playlist's media ids, moves one id in memory, and rewrites every song's sort order in
 * one transaction, then runs an external backup.
 */
package com.pelrazo.app.storage.impl.repository

import androidx.room.withTransaction

// Moves one song before or after a target song and rewrites the sort orders of the whole playlist.
internal suspend fun PlaylistRepositoryImpl.reorderPlaylistSongInBackground(
    playlistId: Long,
    fromMediaId: Long,
    toMediaId: Long,
    insertAfterTarget: Boolean,
) {
    if (fromMediaId == toMediaId) return
    database.withTransaction {
        val mediaIds = playlistDao.getMediaIdsByPlaylistId(playlistId).toMutableList()
        val fromIndex = mediaIds.indexOf(fromMediaId)
        require(fromIndex >= 0) { "Song $fromMediaId is not in playlist $playlistId" }
        // Because the moved id is removed first, the target index is looked up in the shortened
        // list.
        val movingMediaId = mediaIds.removeAt(fromIndex)
        val targetIndex = mediaIds.indexOf(toMediaId)
        require(targetIndex >= 0) { "Target song $toMediaId is not in playlist $playlistId" }
        // Example: with ids [1,2,3], moving 1 after 3 leaves [2,3], so the target index is 1 and
        // the insertion index is 2, giving [2,3,1].
        val insertionIndex = (if (insertAfterTarget) targetIndex + 1 else targetIndex)
            .coerceIn(0, mediaIds.size)
        mediaIds.add(insertionIndex, movingMediaId)
        val sortOrders = createSortOrders(playlistId, mediaIds.size)
        mediaIds.forEachIndexed { index, mediaId ->
            playlistDao.updateSortOrder(playlistId, mediaId, sortOrders[index])
        }
        playlistDao.setNeedUpdate(playlistId)
    }
    // Runs only after the transaction has completed without throwing.
    backupToExternal()
}
