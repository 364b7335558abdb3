/*
 * Turns pages of a song query into SongEntity lists. LimitOffsetPagingSource narrows the supplied
 * query to one page and passes the narrowed query to convertRows, which maps each row to a
 * SongEntity field by field. The constructor's tables go to the base class, which watches them so
 * it can invalidate stale pages. Filtering and ordering come only from the supplied query; the row
 * mapping here is the same for any query that returns the Song columns.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

internal class LikeSongsPagingSource(
    sourceQuery: RoomRawQuery,
    private val songDao: SongDao_Impl,
    db: RoomDatabase,
    vararg tables: String,
) : LimitOffsetPagingSource<SongEntity>(sourceQuery, db, *tables) {
    /**
     * The read goes through the dao's database on a read-only connection, and no transaction is
     * opened around it.
     */
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
            List<SongEntity> = performSuspending(this@LikeSongsPagingSource.songDao.__db, true, false) { _connection
        ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // Binding must happen before stepping; the page query's binding function writes every
        // argument into the prepared statement.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
            // Every column index is resolved by name before the first row, so column order in the
            // result does not matter. If the query leaves out any of these names,
            // getColumnIndexOrThrow fails and no rows are read.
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
                // The isNull test keeps a missing songId as null instead of letting getLong turn
                // it into 0.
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
                // like is decoded with != 0, so a stored 1 becomes true and a stored 0 becomes
                // false.
                _tmp = _stmt.getLong(_cursorIndexOfLike).toInt()
                _tmpLike = _tmp != 0
                val _tmpDuration: Long
                _tmpDuration = _stmt.getLong(_cursorIndexOfDuration)
                val _tmpSort: Int
                // sort comes back as a Long and toInt keeps its low 32 bits; values bound from an
                // Int by the insert adapters round-trip unchanged.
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
                _tmpChannels = _stmt.getLong(_cursorIndexOfChannels).toInt()
                val _tmpDigit: Int
                _tmpDigit = _stmt.getLong(_cursorIndexOfDigit).toInt()
                val _tmpIsIgnore: Boolean
                val _tmp_1: Int
                _tmp_1 = _stmt.getLong(_cursorIndexOfIsIgnore).toInt()
                _tmpIsIgnore = _tmp_1 != 0
                val _tmpDateModified: Long
                _tmpDateModified = _stmt.getLong(_cursorIndexOfDateModified)
                val _tmpCodec: String
                _tmpCodec = _stmt.getText(_cursorIndexOfCodec)
                // waveformData can be NULL in the table, so it is checked before getText, just
                // like songId.
                val _tmpWaveformData: String?
                if (_stmt.isNull(_cursorIndexOfWaveformData)) {
                    _tmpWaveformData = null
                } else {
                    _tmpWaveformData = _stmt.getText(_cursorIndexOfWaveformData)
                }
                // The constructor is called positionally, and the argument order must match
                // SongEntity's parameter list exactly, the same order used when binding.
                _item = SongEntity(_tmpSongId,_tmpMediaStoreId,_tmpPath,_tmpDisplayName,_tmpArtist,_tmpSize,_tmpLike,_tmpDuration,_tmpSort,_tmpSortName,_tmpMimeType,_tmpAlbumId,_tmpAlbum,_tmpSampleRate,_tmpBitRate,_tmpChannels,_tmpDigit,_tmpIsIgnore,_tmpDateModified,_tmpCodec,_tmpWaveformData)
                _result.add(_item)
            }
            // The list keeps the query's row order; a page with no rows returns an empty list.
            _result
        } finally {
            // The finally block closes the statement on both normal return and exceptions thrown
            // while reading.
            _stmt.close()
        }
    }
}
