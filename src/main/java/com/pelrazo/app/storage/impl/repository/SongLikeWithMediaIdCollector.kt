/*
 * Forwards each emitted integer like flag as a Boolean to the wrapped collector, and only the
 * value 1 yields true.
 */
package com.pelrazo.app.storage.impl.repository

import kotlinx.coroutines.flow.FlowCollector

class SongLikeWithMediaIdCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The like flag is stored as an integer; 1 means liked.
        collector.emit((value as Number).toInt() == 1)
    }
}
