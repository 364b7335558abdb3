/*
 * Adapts an entity-list flow into a domain song-list flow, doing nothing until collected.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

/** Flow implementation mapping DAO entity lists to domain song lists. */
private class OftenListenSong10Flow(
    private val flow: kotlinx.coroutines.flow.Flow<List<SongEntity>>
) : kotlinx.coroutines.flow.Flow<List<Song>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Song>>) {
        // Each upstream list yields one emission of the same size and order, and empty lists pass
        // through empty.
        flow.collect { list ->
            collector.emit(list.map { it.toCommon() })
        }
    }
}
