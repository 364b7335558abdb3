/*
 * Maps each emitted list of song entities to common Song values, then orders it through the
 * repository's applySorting with the fixed sortOrder before emitting it downstream.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.common.entity.SongSortOrder
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SortedSearchSongsFlow(
    private val upstream: Flow<List<SongEntity>>,
    private val repository: SongRepositoryImpl,
    private val sortOrder: SongSortOrder,
) : Flow<List<Song>> {
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        upstream.collect { list ->
            val mapped = list.map { it.toCommon() }
            // Sorting runs after conversion, so applySorting receives Song values, once for each
            // upstream emission.
            collector.emit(repository.applySorting(mapped, sortOrder))
        }
    }
}
