/*
 * Adds one song to a playlist by reserving a sort order, inserting the linking row, then marking
 * the playlist for update.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.storage.impl.entity.PlaylistSongCrossRefEntity

// 内部工具方法：为单首歌曲创建排序号并加入歌单
internal class AddSongToPlaylistBlock(
    private val repository: PlaylistRepositoryImpl,
    private val playlistId: Long,
    private val mediaId: Long,
) {
    suspend operator fun invoke() {
        // Requests exactly one order value; first() takes it, so this relies on the returned list
        // being non-empty.
        val sortOrders = repository.createSortOrders(playlistId, 1)
        val crossRef = PlaylistSongCrossRefEntity(
            playlistId = playlistId,
            mediaId = mediaId,
            order = sortOrders.first(),
        )
        repository.playlistDao.insertListItem(crossRef)
        repository.playlistDao.setNeedUpdate(playlistId)
    }
}
