/*
 * Writes SongEntity rows into the Song table with INSERT OR REPLACE, so a row that clashes with an
 * existing key or unique constraint replaces the old row instead of failing. Room reads the SQL
 * from createQuery, then calls bind for each entity to fill the 21 one-based placeholders.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

@Suppress("UNCHECKED_CAST")
public class SongReplaceAdapter : EntityInsertAdapter<SongEntity>() {
    /**
     * Placeholder numbers in bind follow this column order, so adding or moving a column means
     * renumbering every later bind call.
     */
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `Song` (`songId`,`mediaStoreId`,`path`,`displayName`,`artist`,`size`,`like`,`duration`,`sort`,`sortName`,`mimeType`,`albumId`,`album`,`sampleRate`,`bitRate`,`channels`,`digit`,`isIgnore`,`dateModified`,`codec`,`waveformData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        // A null songId is bound as SQL NULL, which leaves the key value to the table's own rules.
        val _tmpSongId: Long? = entity.songId
        if (_tmpSongId == null) {
            statement.bindNull(1)
        } else {
            statement.bindLong(1, _tmpSongId)
        }
        statement.bindLong(2, entity.mediaStoreId)
        statement.bindText(3, entity.path)
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.artist)
        statement.bindLong(6, entity.size)
        // Booleans are stored as integers: like = true binds 1 and false binds 0.
        val _tmp: Int = if (entity.like) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.duration)
        statement.bindLong(9, entity.sort.toLong())
        statement.bindText(10, entity.sortName)
        statement.bindText(11, entity.mimeType)
        statement.bindLong(12, entity.albumId)
        statement.bindText(13, entity.album)
        statement.bindLong(14, entity.sampleRate.toLong())
        statement.bindLong(15, entity.bitRate.toLong())
        statement.bindLong(16, entity.channels.toLong())
        statement.bindLong(17, entity.digit.toLong())
        val _tmp_1: Int = if (entity.isIgnore) 1 else 0
        statement.bindLong(18, _tmp_1.toLong())
        statement.bindLong(19, entity.dateModified)
        statement.bindText(20, entity.codec)
        val _tmpWaveformData: String? = entity.waveformData
        if (_tmpWaveformData == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, _tmpWaveformData)
        }
    }
}
