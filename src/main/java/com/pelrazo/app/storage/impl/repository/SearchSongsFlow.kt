/*
 * Wraps a flow of stored song rows as a flow of songs, doing the conversion at collect time.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Search results of a playlist, mapped from stored rows to the shared song model.
internal class SearchSongsFlow(
    private val upstream: Flow<List<SongEntity>>,
) : Flow<List<Song>> {
    /**
     * Each collect starts a fresh upstream collection with a new mapping collector.
     */
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        upstream.collect(
            SearchSongsMapCollector(collector),
        )
    }
}
