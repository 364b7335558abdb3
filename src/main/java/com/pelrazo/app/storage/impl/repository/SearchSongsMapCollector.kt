/*
 * Adapts a collector of song lists so that it can receive stored song rows, converting each
 * emitted list before passing it on.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

import kotlinx.coroutines.flow.FlowCollector

internal class SearchSongsMapCollector(
    private val collector: FlowCollector<List<Song>>,
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        // Order is kept, and an empty list is forwarded as an empty list.
        collector.emit(
            value.map { it.toCommon() },
        )
    }
}
