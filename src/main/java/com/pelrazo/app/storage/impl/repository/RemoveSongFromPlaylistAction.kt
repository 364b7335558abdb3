/*
 * Deletes one playlist-song link and marks the playlist as needing an update, so both writes
 * commit or roll back together.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.storage.impl.entity.PlaylistSongCrossRefEntity

// Runs inside the database transaction of removeSongFromPlaylist.
internal suspend fun PlaylistRepositoryImpl.removeSongFromPlaylistInTransaction(playlistId: Long, mediaId: Long) {
    playlistDao.deleteListItem(
        PlaylistSongCrossRefEntity(
            playlistId = playlistId,
            mediaId = mediaId,
        ),
    )
    // The flag is set even when no link row matched the delete.
    playlistDao.setNeedUpdate(playlistId)
}
