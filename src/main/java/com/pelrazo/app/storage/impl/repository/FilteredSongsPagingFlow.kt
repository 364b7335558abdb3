/*
 * Turns a cold flow of paged song entities into paged common songs by routing the upstream through
 * a converting collector.
 */
package com.pelrazo.app.storage.impl.repository

import androidx.paging.PagingData
import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteredSongsPagingFlow(
    private val upstream: Flow<PagingData<SongEntity>>
) : Flow<PagingData<Song>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Song>>) {
        // Each call to collect starts a new upstream collection.
        upstream.collect(FilteredSongsPagingFlowCollector(collector))
    }
}
