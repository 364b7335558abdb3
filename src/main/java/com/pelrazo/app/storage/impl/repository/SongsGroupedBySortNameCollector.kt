/*
 * Turns each emitted list of stored song entities into groups of common songs that share a sort
 * name, and forwards the group list.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.SongGroup
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon
import kotlinx.coroutines.flow.FlowCollector

/** Groups each emitted list of songs by sort name, keeping first-seen order. */
class SongsGroupedBySortNameCollector(
    private val collector: FlowCollector<List<SongGroup>>,
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        val all = value.map { it.toCommon() }
        val groups =
            all
                .groupBy { it.sortName }
                .map { (sortName, songs) ->
                    SongGroup(sortName, songs)
                }
        collector.emit(groups)
    }
}
