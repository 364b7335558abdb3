/*
 * Maps pages of a song query to SongEntity objects. LimitOffsetPagingSource limits the source
 * query to a single page and invokes convertRows on the result, which builds one SongEntity per
 * row. The tables handed to the constructor are passed on to the base class so it can watch for
 * changes and reload. Which rows are returned, and their order, depends only on the query given to
 * the constructor.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelrazo.app.storage.impl.entity.SongEntity

internal class SongsBySortNamePagingSource(
    sourceQuery: RoomRawQuery,
    private val songDao: SongDao_Impl,
    db: RoomDatabase,
    vararg tables: String,
) : LimitOffsetPagingSource<SongEntity>(sourceQuery, db, *tables) {
    /**
     * Executes on a read-only connection taken from the dao's database, and no transaction wraps
     * the read.
     */
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
            List<SongEntity> = performSuspending(this@SongsBySortNamePagingSource.songDao.__db, true,
        false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // The page query's binding function must run before step() so the statement's arguments
        // are set; unbound placeholders would act as NULL.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
            // Indices are looked up by column name up front and reused for every row. A query that
            // omits one of these columns throws here, before the loop starts.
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
                // songId is tested with isNull before reading, so a NULL key becomes null rather
                // than 0.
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
                // sampleRate and the other Int fields are narrowed from Long with toInt, which
                // keeps only the low 32 bits; Ints bound by the insert adapters always fit.
                _tmpSampleRate = _stmt.getLong(_cursorIndexOfSampleRate).toInt()
                val _tmpBitRate: Int
                _tmpBitRate = _stmt.getLong(_cursorIndexOfBitRate).toInt()
                val _tmpChannels: Int
                _tmpChannels = _stmt.getLong(_cursorIndexOfChannels).toInt()
                val _tmpDigit: Int
                _tmpDigit = _stmt.getLong(_cursorIndexOfDigit).toInt()
                val _tmpIsIgnore: Boolean
                val _tmp_1: Int
                // isIgnore decodes as true for any non-zero integer: 0 yields false, while 1 or
                // any other value yields true.
                _tmp_1 = _stmt.getLong(_cursorIndexOfIsIgnore).toInt()
                _tmpIsIgnore = _tmp_1 != 0
                val _tmpDateModified: Long
                _tmpDateModified = _stmt.getLong(_cursorIndexOfDateModified)
                val _tmpCodec: String
                _tmpCodec = _stmt.getText(_cursorIndexOfCodec)
                // waveformData is nullable like songId and is read only when the column is not
                // NULL.
                val _tmpWaveformData: String?
                if (_stmt.isNull(_cursorIndexOfWaveformData)) {
                    _tmpWaveformData = null
                } else {
                    _tmpWaveformData = _stmt.getText(_cursorIndexOfWaveformData)
                }
                // Positional arguments must stay in SongEntity's constructor order, which is the
                // order the insert adapters bind.
                _item = SongEntity(_tmpSongId,_tmpMediaStoreId,_tmpPath,_tmpDisplayName,_tmpArtist,_tmpSize,_tmpLike,_tmpDuration,_tmpSort,_tmpSortName,_tmpMimeType,_tmpAlbumId,_tmpAlbum,_tmpSampleRate,_tmpBitRate,_tmpChannels,_tmpDigit,_tmpIsIgnore,_tmpDateModified,_tmpCodec,_tmpWaveformData)
                _result.add(_item)
            }
            // Rows are kept in query order, and an empty result gives an empty list.
            _result
        } finally {
            // The statement is closed in finally, so a failed read still releases it.
            _stmt.close()
        }
    }
}
