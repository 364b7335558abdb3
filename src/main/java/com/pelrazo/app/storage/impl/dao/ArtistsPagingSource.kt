/*
 * Pages artist summaries. LimitOffsetPagingSource bounds the source query to one page with a limit
 * and offset and hands it to convertRows, which turns each result row into an ArtistProjection.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

internal class ArtistsPagingSource(
    sourceQuery: RoomRawQuery,
    private val songDao: SongDao_Impl,
    db: RoomDatabase,
    vararg tables: String,
) : LimitOffsetPagingSource<SongDao.ArtistProjection>(sourceQuery, db, *tables) {
    /**
     * Runs on a read-only connection outside a transaction, binds the query arguments and then
     * steps through the rows; the finally block closes the statement even if reading fails.
     */
    protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
            List<SongDao.ArtistProjection> = performSuspending(this@ArtistsPagingSource.songDao.__db, true,
        false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
            val _result: MutableList<SongDao.ArtistProjection> = mutableListOf()
            while (_stmt.step()) {
                val _item: SongDao.ArtistProjection
                val _tmpArtist: String
                // Columns are read by position, so the query must select artist, song count and
                // total duration in exactly that order.
                _tmpArtist = _stmt.getText(0)
                val _tmpSongCount: Int
                _tmpSongCount = _stmt.getLong(1).toInt()
                val _tmpTotalDuration: Long
                _tmpTotalDuration = _stmt.getLong(2)
                _item = SongDao.ArtistProjection(_tmpArtist, _tmpSongCount, _tmpTotalDuration)
                _result.add(_item)
            }
            _result
        } finally {
            _stmt.close()
        }
    }
}
