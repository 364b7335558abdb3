/*
 * Converts each upstream list item by item with toCommon and emits the result downstream.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon
import kotlinx.coroutines.flow.FlowCollector

class OftenListenSong10FlowCollector(
    private val downstream: FlowCollector<List<Song>>
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        // List.map keeps order and size, so an empty list is emitted as empty.
        downstream.emit(value.map { it.toCommon() })
    }
}
