/*
 * Overwrites every column of the Song row whose songId matches the entity, using 22 placeholders.
 * The first 21 set the columns in the same order the insert adapters use, and the 22nd selects the
 * row. Room takes the SQL from createQuery and calls bind once per entity.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

@Suppress("UNCHECKED_CAST")
public class SongUpdateAdapter : EntityDeleteOrUpdateAdapter<SongEntity>() {
    /**
     * songId appears in both SET and WHERE, so the key is rewritten with the same value it was
     * matched by and stays unchanged.
     */
    protected override fun createQuery(): String =
        "UPDATE `Song` SET `songId` = ?,`mediaStoreId` = ?,`path` = ?,`displayName` = ?,`artist` = ?,`size` = ?,`like` = ?,`duration` = ?,`sort` = ?,`sortName` = ?,`mimeType` = ?,`albumId` = ?,`album` = ?,`sampleRate` = ?,`bitRate` = ?,`channels` = ?,`digit` = ?,`isIgnore` = ?,`dateModified` = ?,`codec` = ?,`waveformData` = ? WHERE `songId` = ?"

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
        // Boolean columns are written as 1 or 0; for example, like = true binds 1 at index 7.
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
        // Reading songId again fills the WHERE placeholder. If it is null, songId = NULL matches
        // no row, so the update changes nothing.
        val _tmpSongId_1: Long? = entity.songId
        if (_tmpSongId_1 == null) {
            statement.bindNull(22)
        } else {
            statement.bindLong(22, _tmpSongId_1)
        }
    }
}
