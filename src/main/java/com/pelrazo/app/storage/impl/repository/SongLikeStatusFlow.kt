/*
 * Presents a flow of integer like flags as a Boolean flow by routing each collection through
 * SongLikeStatusCollector.
 */
package com.pelrazo.app.storage.impl.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SongLikeStatusFlow(
    private val flow: Flow<Int?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(SongLikeStatusCollector(collector))
}
