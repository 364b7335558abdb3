/*
 * Forwards each paged entity snapshot downstream with its items converted by toCommon.
 */
package com.pelrazo.app.storage.impl.repository

import androidx.paging.PagingData
import androidx.paging.map
import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon
import kotlinx.coroutines.flow.FlowCollector

class LikeSongsPagingFlowCollector(
    private val downstream: FlowCollector<PagingData<Song>>
) : FlowCollector<PagingData<SongEntity>> {
    override suspend fun emit(value: PagingData<SongEntity>) {
        // PagingData.map converts items as pages load rather than all at once, and it suspends
        // until the downstream accepts the result.
        downstream.emit(value.map { it.toCommon() })
    }
}
