/*
 * Loads random songs from songDao with a limit, leaving out excludeIds, and maps them to domain
 * songs.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.mapper.toCommon

private suspend fun SongRepositoryImpl.randomSongsExcluding(excludeIds: List<Long>, limit: Int): List<Song> {
    // Empty exclusions take the plain random query.
    return if (excludeIds.isEmpty()) {
        songDao.getRandomSongs(limit).map { it.toCommon() }
    } else {
        songDao.getRandomSongsExcluding(excludeIds, limit).map { it.toCommon() }
    }
}
