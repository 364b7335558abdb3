/*
 * Wraps a flow of playlist entity lists as a flow of common Playlist lists, converting each
 * emitted list item by item with toCommon.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Playlist
import com.pelrazo.app.storage.impl.entity.PlaylistEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// 内部工具方法：将 PlaylistEntity Flow 映射为公共 Playlist Flow
class GetAllPlaylistsFlow(
    private val source: Flow<List<PlaylistEntity>>,
) : Flow<List<Playlist>> {
    override suspend fun collect(collector: FlowCollector<List<Playlist>>) {
        // Nothing is read from source until a caller collects this flow.
        source.collect { entities ->
            collector.emit(entities.map { it.toCommon() })
        }
    }
}
