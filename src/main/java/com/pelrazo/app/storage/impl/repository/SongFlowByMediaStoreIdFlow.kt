/*
 * Exposes a flow of nullable song entities as a flow of common Song values, and each collection
 * wraps the downstream collector in SongFlowByMediaStoreIdCollector.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SongFlowByMediaStoreIdFlow(
    private val flow: Flow<SongEntity?>,
) : Flow<Song?> {
    override suspend fun collect(collector: FlowCollector<Song?>) =
        flow.collect(SongFlowByMediaStoreIdCollector(collector))
}
