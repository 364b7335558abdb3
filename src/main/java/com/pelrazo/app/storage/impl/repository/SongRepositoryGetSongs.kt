/*
 * Loads songs once for a filter and sort order, taking keyword matches from the database search or
 * else all songs, then running the repository's sort-and-filter step.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.common.entity.SongFilter
import com.pelrazo.app.common.entity.SongSortOrder
import com.pelrazo.app.storage.impl.mapper.toCommon

internal class SongRepositoryGetSongs(
    private val filter: SongFilter,
    private val repository: SongRepositoryImpl,
    private val sortOrder: SongSortOrder,
) {
    suspend fun load(): List<Song> {
        val keyword = filter.keyword
        // With a keyword the search runs in the database, otherwise all songs are loaded.
        val rawSongs = if (!keyword.isNullOrEmpty()) {
            // The search takes its flags as integers, so each boolean becomes 1 or 0.
            val shouldExcludeIgnored = if (filter.excludeIgnored) 1 else 0
            repository.songDao.searchSongsSync(keyword, if (filter.onlyLiked) 1 else 0, shouldExcludeIgnored).map {
                it.toCommon()
            }
        } else {
            repository.getAllSongs()
        }
        // Both branches meet here, so sorting and filtering apply whether or not a keyword was
        // given.
        return repository.applySortAndFilter(rawSongs, sortOrder, filter)
    }
}
