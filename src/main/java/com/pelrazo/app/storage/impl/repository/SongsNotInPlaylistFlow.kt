/*
 * Adapts a flow of stored song entity lists into a flow of common Song lists, converting every
 * element with toCommon.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SongsNotInPlaylistFlow(
    private val upstream: Flow<List<SongEntity>>,
) : Flow<List<Song>> {
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        // Each upstream emission yields exactly one downstream emission, in the same order.
        upstream.collect { list ->
            collector.emit(list.map { it.toCommon() })
        }
    }
}
