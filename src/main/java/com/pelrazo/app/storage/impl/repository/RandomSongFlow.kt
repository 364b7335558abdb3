/*
 * Re-exposes a flow of song entity lists as domain songs, mapping each element with toCommon.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

private class RandomSongFlow(
    private val flow: kotlinx.coroutines.flow.Flow<List<SongEntity>>
) : kotlinx.coroutines.flow.Flow<List<Song>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Song>>) {
        // Emissions keep upstream order, with one output per input list.
        flow.collect { list ->
            collector.emit(list.map { it.toCommon() })
        }
    }
}
