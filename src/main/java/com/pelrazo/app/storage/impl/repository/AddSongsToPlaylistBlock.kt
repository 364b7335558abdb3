/*
 * Batch form of the single-song add: it reserves one sort order per media id, pairs them by
 * position, inserts all rows in one call, then marks the playlist for update.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.storage.impl.entity.PlaylistSongCrossRefEntity

// 内部工具方法：为批量歌曲创建排序号
internal class AddSongsToPlaylistBlock(
    private val repository: PlaylistRepositoryImpl,
    private val playlistId: Long,
    private val mediaIds: List<Long>,
) {
    suspend operator fun invoke() {
        val sortOrders = repository.createSortOrders(playlistId, mediaIds.size)
        // Index i of mediaIds gets sortOrders[i], so input order becomes playlist order.
        val crossRefs = mediaIds.mapIndexed { index, mediaId ->
            PlaylistSongCrossRefEntity(
                playlistId = playlistId,
                mediaId = mediaId,
                order = sortOrders[index],
            )
        }
        repository.playlistDao.insertListItems(crossRefs)
        repository.playlistDao.setNeedUpdate(playlistId)
    }
}
