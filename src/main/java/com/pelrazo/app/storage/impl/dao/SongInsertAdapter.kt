/*
 * Writes SongEntity rows into the Song table with a plain INSERT. A row that breaks a key or
 * unique constraint makes the statement fail with a constraint error instead of replacing or
 * skipping. Room supplies the SQL through createQuery and calls bind per entity to fill the 21
 * placeholders.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

@Suppress("UNCHECKED_CAST")
public class SongInsertAdapter : EntityInsertAdapter<SongEntity>() {
    /**
     * Each ? lines up with a column in this list, numbered from 1, and bind must use the same
     * numbering.
     */
    protected override fun createQuery(): String =
        "INSERT INTO `Song` (`songId`,`mediaStoreId`,`path`,`displayName`,`artist`,`size`,`like`,`duration`,`sort`,`sortName`,`mimeType`,`albumId`,`album`,`sampleRate`,`bitRate`,`channels`,`digit`,`isIgnore`,`dateModified`,`codec`,`waveformData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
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
        val _tmp: Int = if (entity.like) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.duration)
        // Int fields such as sort are widened with toLong because the statement's integer binder
        // takes a Long.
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
        // waveformData may be absent: null binds SQL NULL, and a string binds as text.
        val _tmpWaveformData: String? = entity.waveformData
        if (_tmpWaveformData == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, _tmpWaveformData)
        }
    }
}
