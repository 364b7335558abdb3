/*
 * Wraps a flow of one nullable song entity, emitting its domain form or null when it is absent.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

/** Flow implementation for DAO Entity → Domain conversion. */
private class SongFlowById(
    private val flow: kotlinx.coroutines.flow.Flow<SongEntity?>
) : kotlinx.coroutines.flow.Flow<Song?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Song?>) {
        // Null entities are forwarded as null emissions, not skipped.
        flow.collect { entity ->
            collector.emit(entity?.toCommon())
        }
    }
}
