/*
 * Adapts a flow of paged song entities into paged common Song values, converting each emitted
 * PagingData with the Paging library's map and toCommon.
 */
package com.pelrazo.app.storage.impl.repository

import androidx.paging.PagingData
import androidx.paging.map
import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SongsNotInPlaylistPagingFlow(
    private val upstream: Flow<PagingData<SongEntity>>,
) : Flow<PagingData<Song>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Song>>) {
        // The number and order of emissions follow upstream exactly.
        upstream.collect { paging ->
            collector.emit(paging.map { it.toCommon() })
        }
    }
}
