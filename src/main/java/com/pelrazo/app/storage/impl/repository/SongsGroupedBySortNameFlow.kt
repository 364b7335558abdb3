/*
 * Exposes a flow of stored song entity lists as a flow of sort-name groups, handing the conversion
 * to SongsGroupedBySortNameCollector.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.SongGroup
import com.pelrazo.app.storage.impl.entity.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits local songs grouped by their sort name. */
class SongsGroupedBySortNameFlow(
    private val upstream: Flow<List<SongEntity>>,
) : Flow<List<SongGroup>> {
    override suspend fun collect(collector: FlowCollector<List<SongGroup>>) {
        // Grouping runs again on every upstream emission, so each new entity list produces a
        // complete new group list.
        upstream.collect(
            SongsGroupedBySortNameCollector(
                collector,
            ),
        )
    }
}
