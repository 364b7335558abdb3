/*
 * Presents a flow of integer like flags as a Boolean flow, with
 * SongLikeStatusByMediaStoreIdCollector converting each emission before it reaches the collector.
 */
package com.pelrazo.app.storage.impl.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SongLikeStatusByMediaStoreIdFlow(
    private val flow: Flow<Int?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(SongLikeStatusByMediaStoreIdCollector(collector))
}
