/*
 * Sits between a paged flow of stored song entities and a downstream collector, forwarding every
 * PagingData after converting its entities to common songs.
 */
package com.pelrazo.app.storage.impl.repository

import androidx.paging.PagingData
import androidx.paging.map
import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon
import kotlinx.coroutines.flow.FlowCollector

/** Maps each emitted page of song entities to common songs. */
class SongsBySortNamePagingCollector(
    private val collector: FlowCollector<PagingData<Song>>,
) : FlowCollector<PagingData<SongEntity>> {
    override suspend fun emit(value: PagingData<SongEntity>) {
        // Each incoming PagingData is emitted exactly once, with toCommon applied to every item it
        // holds.
        collector.emit(value.map { it.toCommon() })
    }
}
