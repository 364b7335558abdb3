/*
 * Converts each emitted stored song entity into a common Song and passes it on to the wrapped
 * collector.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

import kotlinx.coroutines.flow.FlowCollector

class SongFlowByMediaStoreIdCollector(
    private val collector: FlowCollector<Song?>,
) : FlowCollector<SongEntity?> {
    override suspend fun emit(value: SongEntity?) {
        // A null value stays null and is forwarded without mapping.
        collector.emit(value?.toCommon())
    }
}
