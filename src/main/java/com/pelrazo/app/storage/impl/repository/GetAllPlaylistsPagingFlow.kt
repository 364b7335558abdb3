/*
 * Adapts a paged flow of playlist entities into paged common Playlist data; each PagingData the
 * source emits is re-emitted with toCommon applied to its items.
 */
package com.pelrazo.app.storage.impl.repository

import androidx.paging.PagingData
import androidx.paging.map

import com.pelrazo.app.common.entity.Playlist
import com.pelrazo.app.storage.impl.entity.PlaylistEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 内部工具方法：将 PlaylistEntity PagingData 映射为公共 PagingData
class GetAllPlaylistsPagingFlow(
    private val source: Flow<PagingData<PlaylistEntity>>,
) : Flow<PagingData<Playlist>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Playlist>>) {
        // The paging map wraps the PagingData, so items are converted as pages load.
        source.collect { pagingData ->
            collector.emit(pagingData.map { it.toCommon() })
        }
    }
}
