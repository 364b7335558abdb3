/*
 * Deletes the Song row whose songId matches the entity's; only the key is bound, so the other
 * fields play no part.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

@Suppress("UNCHECKED_CAST")
public class SongDeleteAdapter : EntityDeleteOrUpdateAdapter<SongEntity>() {
    protected override fun createQuery(): String = "DELETE FROM `Song` WHERE `songId` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        val _tmpSongId: Long? = entity.songId
        // A null songId binds NULL, and songId = NULL is never true in SQL, so nothing is deleted.
        if (_tmpSongId == null) {
            statement.bindNull(1)
        } else {
            statement.bindLong(1, _tmpSongId)
        }
    }
}
