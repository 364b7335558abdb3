/*
 * Exposes an integer like-flag flow as a Boolean flow, and every collect call wraps the downstream
 * collector in SongLikeWithMediaIdCollector.
 */
package com.pelrazo.app.storage.impl.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SongLikeWithMediaIdFlow(
    private val flow: Flow<Int?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        flow.collect(SongLikeWithMediaIdCollector(collector))
}
