/*
 * Maps each emitted integer like flag to a Boolean for the wrapped collector, and any value other
 * than 1 becomes false.
 */
package com.pelrazo.app.storage.impl.repository

import kotlinx.coroutines.flow.FlowCollector

class SongLikeStatusCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The like flag is stored as an integer; 1 means liked, and a missing row (null) is not.
        collector.emit(value == 1)
    }
}
