/*
 * Turns a cold flow of song entity lists into common song lists, and each collect starts a fresh
 * upstream collection through the converting collector.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IgnoreSongsFlow(
    private val upstream: Flow<List<SongEntity>>
) : Flow<List<Song>> {
    override suspend fun collect(collector: FlowCollector<List<Song>>) {
        upstream.collect(IgnoreSongsFlowCollector(collector))
    }
}
