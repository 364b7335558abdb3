/*
 * Loads pages of full SongEntity rows for a paged list. LimitOffsetPagingSource bounds the query
 * it is given to one page and calls convertRows with that bounded query, which reads every
 * returned row into a SongEntity. The tables passed to the constructor go to the base class, which
 * watches them for changes. The incoming query alone decides which songs appear and in what order;
 * this class only maps rows.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

internal class FilteredSongsPagingSource(
    sourceQuery: RoomRawQuery,
    private val songDao: SongDao_Impl,
    db: RoomDatabase,
    vararg tables: String,
) : LimitOffsetPagingSource<SongEntity>(sourceQuery, db, *tables) {
    /**
     * Runs the page read on a read-only connection of the dao's database, without opening a
     * transaction.
     */
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
            List<SongEntity> = performSuspending(this@FilteredSongsPagingSource.songDao.__db, true,
        false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The bounded query carries its own binding function, which fills the arguments before the
        // first step; any placeholder left unbound would be read by SQLite as NULL.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
            // Column positions are looked up by name once, before the loop, so the query may
            // return columns in any order. A missing column makes getColumnIndexOrThrow throw
            // before any row is read.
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
                // songId is nullable, so isNull is checked first and a NULL stays null rather than
                // coming back as 0.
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
                // Integer flags decode as true for any non-zero value: 1 gives true, 0 gives
                // false, and 2 would also give true.
                _tmp = _stmt.getLong(_cursorIndexOfLike).toInt()
                _tmpLike = _tmp != 0
                val _tmpDuration: Long
                _tmpDuration = _stmt.getLong(_cursorIndexOfDuration)
                val _tmpSort: Int
                // Int fields are read as Long and narrowed with toInt, which keeps only the low 32
                // bits; a value written by the insert adapters fits, because they widened an Int.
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
                // waveformData is the other nullable column and gets the same isNull check.
                val _tmpWaveformData: String?
                if (_stmt.isNull(_cursorIndexOfWaveformData)) {
                    _tmpWaveformData = null
                } else {
                    _tmpWaveformData = _stmt.getText(_cursorIndexOfWaveformData)
                }
                // Arguments are passed by position, so they must follow the SongEntity
                // constructor's parameter order, which matches the bind order of the insert
                // adapters.
                _item = SongEntity(_tmpSongId,_tmpMediaStoreId,_tmpPath,_tmpDisplayName,_tmpArtist,_tmpSize,_tmpLike,_tmpDuration,_tmpSort,_tmpSortName,_tmpMimeType,_tmpAlbumId,_tmpAlbum,_tmpSampleRate,_tmpBitRate,_tmpChannels,_tmpDigit,_tmpIsIgnore,_tmpDateModified,_tmpCodec,_tmpWaveformData)
                _result.add(_item)
            }
            // Rows come back in the order the query produced them; an empty page yields an empty
            // list.
            _result
        } finally {
            // Closing in finally releases the statement whether the loop finishes or a read
            // throws.
            _stmt.close()
        }
    }
}
