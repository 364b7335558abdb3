/*
 * Turns a paged flow of stored song entities into paged common songs by wrapping the downstream
 * collector rather than chaining operators.
 */
package com.pelrazo.app.storage.impl.repository

import androidx.paging.PagingData
import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits paged local songs, mapped from their stored entities. */
class SongsBySortNamePagingFlow(
    private val upstream: Flow<PagingData<SongEntity>>,
) : Flow<PagingData<Song>> {
    override suspend fun collect(collector: FlowCollector<PagingData<Song>>) {
        // Every collect call starts its own upstream collection, with a new
        // SongsBySortNamePagingCollector converting each page.
        upstream.collect(
            SongsBySortNamePagingCollector(
                collector,
            ),
        )
    }
}
