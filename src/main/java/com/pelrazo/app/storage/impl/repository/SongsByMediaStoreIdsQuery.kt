/*
 * Looks up stored songs by MediaStore id through the repository's song DAO and converts each
 * returned row to a common Song.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.mapper.toCommon

/** Returns local songs whose MediaStore id appears in [ids]. */
internal class SongsByMediaStoreIdsQuery(
    private val ids: List<Long>,
    private val repository: SongRepositoryImpl,
) {
    suspend operator fun invoke(): List<Song> {
        // An empty id list returns at once and never reaches the DAO.
        if (ids.isEmpty()) {
            return emptyList()
        }
        return repository.songDao
            .getSongsByMediaStoreIds(ids)
            .map { it.toCommon() }
    }
}
