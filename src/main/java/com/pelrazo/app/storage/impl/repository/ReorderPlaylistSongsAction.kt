/*
 * Applies a caller-given song order to a playlist by rewriting every sort order, after checking
 * that the order holds exactly the stored ids.
 */
package com.pelrazo.app.storage.impl.repository

// Runs inside the database transaction of reorderPlaylistSongs; the given ids must match the stored ones.
internal suspend fun PlaylistRepositoryImpl.reorderPlaylistSongsInTransaction(
    playlistId: Long,
    orderedMediaIds: List<Long>,
) {
    val existingIds = playlistDao.getMediaIdsByPlaylistId(playlistId)
    // The set comparison ignores order, and the size check catches duplicates: stored [1,2]
    // against given [1,1,2] has equal sets but different sizes.
    val changed = existingIds.size != orderedMediaIds.size ||
        existingIds.toSet() != orderedMediaIds.toSet()
    // Fails before any sort order is written.
    require(!changed) { "Playlist $playlistId changed while sorting" }
    val sortOrders = createSortOrders(playlistId, orderedMediaIds.size)
    orderedMediaIds.forEachIndexed { index, mediaId ->
        playlistDao.updateSortOrder(playlistId, mediaId, sortOrders[index])
    }
    playlistDao.setNeedUpdate(playlistId)
}
