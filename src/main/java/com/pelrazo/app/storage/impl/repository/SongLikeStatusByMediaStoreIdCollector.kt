/*
 * Maps each emitted integer like flag to a Boolean and forwards it, so values such as 0 or 2
 * become false.
 */
package com.pelrazo.app.storage.impl.repository

import kotlinx.coroutines.flow.FlowCollector

class SongLikeStatusByMediaStoreIdCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // The like flag is stored as an integer; 1 means liked, and a missing row (null) is not.
        collector.emit(value == 1)
    }
}
