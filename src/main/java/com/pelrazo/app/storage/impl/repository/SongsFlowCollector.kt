/*
 * Runs every song list from upstream through the repository's sort-and-filter step before handing
 * it to the wrapped collector; SongsFlow creates one per collection.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.common.entity.SongFilter
import com.pelrazo.app.common.entity.SongSortOrder
import kotlinx.coroutines.flow.FlowCollector

/** Emits each upstream song list after applying [sortOrder] and [filter]. */
class SongsFlowCollector(
    private val collector: FlowCollector<List<Song>>,
    private val repository: SongRepositoryImpl,
    private val sortOrder: SongSortOrder,
    private val filter: SongFilter,
) : FlowCollector<List<Song>> {
    override suspend fun emit(value: List<Song>) {
        // The sort order and filter are fixed when the collector is built, so every list is
        // processed with the same settings.
        collector.emit(repository.applySortAndFilter(value, sortOrder, filter))
    }
}
