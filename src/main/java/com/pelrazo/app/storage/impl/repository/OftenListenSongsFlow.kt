/*
 * Lazily turns the wrapped entity-list flow into domain song lists, subscribing upstream only when
 * collect runs.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

/** Flow implementation mapping DAO entity lists to domain song lists. */
private class OftenListenSongsFlow(
    private val flow: kotlinx.coroutines.flow.Flow<List<SongEntity>>
) : kotlinx.coroutines.flow.Flow<List<Song>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Song>>) {
        // Upstream or mapping errors reach the collector unchanged, since nothing here catches
        // them.
        flow.collect { list ->
            collector.emit(list.map { it.toCommon() })
        }
    }
}
