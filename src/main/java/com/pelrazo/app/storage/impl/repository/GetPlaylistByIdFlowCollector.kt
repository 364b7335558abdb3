/*
 * Sits between a flow of nullable playlist entities and a downstream collector, converting each
 * value to a common Playlist before forwarding it.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Playlist
import com.pelrazo.app.storage.impl.entity.PlaylistEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

import kotlinx.coroutines.flow.FlowCollector

// 内部工具方法：将 Flow<PlaylistEntity?> 映射为 Flow<Playlist?>
class GetPlaylistByIdFlowCollector(
    private val collector: FlowCollector<Playlist?>,
) : FlowCollector<PlaylistEntity?> {
    override suspend fun emit(value: PlaylistEntity?) {
        // A null entity is forwarded as null rather than mapped.
        collector.emit(value?.toCommon())
    }
}
