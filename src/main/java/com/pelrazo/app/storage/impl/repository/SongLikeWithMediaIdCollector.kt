/*
 * Forwards each emitted integer like flag as a Boolean to the wrapped collector, and only the
 * value 1 yields true.
 */
package com.pelrazo.app.storage.impl.repository

import kotlinx.coroutines.flow.FlowCollector

class SongLikeWithMediaIdCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The like flag is stored as an integer; 1 means liked.
        collector.emit(value!! == 1)
    }
}
