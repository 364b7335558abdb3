/*
 * Reads pages of song rows and returns them as SongEntity lists. LimitOffsetPagingSource confines
 * the given query to one page and calls convertRows with it; convertRows steps the result and
 * builds a SongEntity from each row. The tables from the constructor are handed to the base class,
 * which watches them to invalidate loaded pages. Selection and ordering belong entirely to the
 * given query, and the mapping code makes no assumptions about them beyond the column names.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

internal class SongsNotInPlaylistPagingSource(
    sourceQuery: RoomRawQuery,
    private val songDao: SongDao_Impl,
    db: RoomDatabase,
    vararg tables: String,
) : LimitOffsetPagingSource<SongEntity>(sourceQuery, db, *tables) {
    /**
     * Uses a read-only connection of the dao's database, with no transaction around the read.
     */
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
            List<SongEntity> = performSuspending(this@SongsNotInPlaylistPagingSource.songDao.__db, true,
        false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The page query's own binding function fills its arguments, and it must do so before the
        // first step() call.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
            // Resolving each column by name once lets the query list columns in any order, and the
            // indices are reused for every row. If a column is absent, getColumnIndexOrThrow
            // throws before any row is mapped.
            val _cursorIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
            val _cursorIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
            val _cursorIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
            val _cursorIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
            val _cursorIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
            val _cursorIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
            val _cursorIndexOfLike: Int = getColumnIndexOrThrow(_stmt, "like")
            val _cursorIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
            val _cursorIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
            val _cursorIndexOfSortName: Int = getColumnIndexOrThrow(_stmt, "sortName")
            val _cursorIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
            val _cursorIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
            val _cursorIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
            val _cursorIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
            val _cursorIndexOfBitRate: Int = getColumnIndexOrThrow(_stmt, "bitRate")
            val _cursorIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
            val _cursorIndexOfDigit: Int = getColumnIndexOrThrow(_stmt, "digit")
            val _cursorIndexOfIsIgnore: Int = getColumnIndexOrThrow(_stmt, "isIgnore")
            val _cursorIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
            val _cursorIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
            val _cursorIndexOfWaveformData: Int = getColumnIndexOrThrow(_stmt, "waveformData")
            val _result: MutableList<SongEntity> = mutableListOf()
            while (_stmt.step()) {
                val _item: SongEntity
                // Checking isNull first keeps a NULL songId as null; reading it with getLong would
                // give 0.
                val _tmpSongId: Long?
                if (_stmt.isNull(_cursorIndexOfSongId)) {
                    _tmpSongId = null
                } else {
                    _tmpSongId = _stmt.getLong(_cursorIndexOfSongId)
                }
                val _tmpMediaStoreId: Long
                _tmpMediaStoreId = _stmt.getLong(_cursorIndexOfMediaStoreId)
                val _tmpPath: String
                _tmpPath = _stmt.getText(_cursorIndexOfPath)
                val _tmpDisplayName: String
                _tmpDisplayName = _stmt.getText(_cursorIndexOfDisplayName)
                val _tmpArtist: String
                _tmpArtist = _stmt.getText(_cursorIndexOfArtist)
                val _tmpSize: Long
                _tmpSize = _stmt.getLong(_cursorIndexOfSize)
                val _tmpLike: Boolean
                val _tmp: Int
                _tmp = _stmt.getLong(_cursorIndexOfLike).toInt()
                _tmpLike = _tmp != 0
                val _tmpDuration: Long
                _tmpDuration = _stmt.getLong(_cursorIndexOfDuration)
                val _tmpSort: Int
                _tmpSort = _stmt.getLong(_cursorIndexOfSort).toInt()
                val _tmpSortName: String
                _tmpSortName = _stmt.getText(_cursorIndexOfSortName)
                val _tmpMimeType: String
                _tmpMimeType = _stmt.getText(_cursorIndexOfMimeType)
                val _tmpAlbumId: Long
                _tmpAlbumId = _stmt.getLong(_cursorIndexOfAlbumId)
                val _tmpAlbum: String
                _tmpAlbum = _stmt.getText(_cursorIndexOfAlbum)
                val _tmpSampleRate: Int
                _tmpSampleRate = _stmt.getLong(_cursorIndexOfSampleRate).toInt()
                val _tmpBitRate: Int
                _tmpBitRate = _stmt.getLong(_cursorIndexOfBitRate).toInt()
                val _tmpChannels: Int
                // channels and the other Int columns arrive as Long, and toInt keeps the low 32
                // bits; values the insert adapters bound from an Int return intact.
                _tmpChannels = _stmt.getLong(_cursorIndexOfChannels).toInt()
                val _tmpDigit: Int
                _tmpDigit = _stmt.getLong(_cursorIndexOfDigit).toInt()
                val _tmpIsIgnore: Boolean
                val _tmp_1: Int
                // isIgnore is true for any non-zero integer: 0 gives false, and 1 gives true.
                _tmp_1 = _stmt.getLong(_cursorIndexOfIsIgnore).toInt()
                _tmpIsIgnore = _tmp_1 != 0
                val _tmpDateModified: Long
                _tmpDateModified = _stmt.getLong(_cursorIndexOfDateModified)
                val _tmpCodec: String
                _tmpCodec = _stmt.getText(_cursorIndexOfCodec)
                // waveformData is the second nullable column and is read as text only when it is
                // not NULL.
                val _tmpWaveformData: String?
                if (_stmt.isNull(_cursorIndexOfWaveformData)) {
                    _tmpWaveformData = null
                } else {
                    _tmpWaveformData = _stmt.getText(_cursorIndexOfWaveformData)
                }
                // The positional arguments follow SongEntity's constructor order; reordering the
                // parameters would require changing this call and the bind order to match.
                _item = SongEntity(_tmpSongId,_tmpMediaStoreId,_tmpPath,_tmpDisplayName,_tmpArtist,_tmpSize,_tmpLike,_tmpDuration,_tmpSort,_tmpSortName,_tmpMimeType,_tmpAlbumId,_tmpAlbum,_tmpSampleRate,_tmpBitRate,_tmpChannels,_tmpDigit,_tmpIsIgnore,_tmpDateModified,_tmpCodec,_tmpWaveformData)
                _result.add(_item)
            }
            // The result preserves the query's row order, and an empty page produces an empty
            // list.
            _result
        } finally {
            // finally closes the statement on every exit path, including an exception inside the
            // loop.
            _stmt.close()
        }
    }
}
