/*
 * Wraps a flow of song lists so each emitted list passes through
 * SongRepositoryImpl.applySortAndFilter with one fixed order and filter.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.common.entity.SongFilter
import com.pelrazo.app.common.entity.SongSortOrder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SongsFlow(
    private val upstream: Flow<List<Song>>,
    private val repository: SongRepositoryImpl,
    private val sortOrder: SongSortOrder,
    private val filter: SongFilter,
) : Flow<List<Song>> {
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        // Each downstream collector gets its own SongsFlowCollector, and upstream lists reach it
        // one at a time, in order.
        upstream.collect(
            SongsFlowCollector(collector, repository, sortOrder, filter),
        )
    }
}
