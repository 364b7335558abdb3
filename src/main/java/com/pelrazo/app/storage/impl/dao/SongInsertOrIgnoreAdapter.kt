/*
 * Writes SongEntity rows into the Song table with INSERT OR IGNORE. An entity that breaks a key or
 * unique constraint is skipped without an error, and the stored row stays as it was. Room takes
 * the statement from createQuery and fills its 21 placeholders by calling bind for each entity in
 * turn.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

@Suppress("UNCHECKED_CAST")
public class SongInsertOrIgnoreAdapter : EntityInsertAdapter<SongEntity>() {
    /**
     * The bind indices below are tied to this column order, so any change to the list must be
     * mirrored there.
     */
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `Song` (`songId`,`mediaStoreId`,`path`,`displayName`,`artist`,`size`,`like`,`duration`,`sort`,`sortName`,`mimeType`,`albumId`,`album`,`sampleRate`,`bitRate`,`channels`,`digit`,`isIgnore`,`dateModified`,`codec`,`waveformData`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        // songId may be null, and SQL NULL is then bound; every other field except waveformData is
        // non-null and bound directly.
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
        statement.bindLong(9, entity.sort.toLong())
        statement.bindText(10, entity.sortName)
        statement.bindText(11, entity.mimeType)
        statement.bindLong(12, entity.albumId)
        statement.bindText(13, entity.album)
        statement.bindLong(14, entity.sampleRate.toLong())
        statement.bindLong(15, entity.bitRate.toLong())
        statement.bindLong(16, entity.channels.toLong())
        statement.bindLong(17, entity.digit.toLong())
        // isIgnore is stored as 1 for true and 0 for false, which the paging sources decode with
        // != 0.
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
