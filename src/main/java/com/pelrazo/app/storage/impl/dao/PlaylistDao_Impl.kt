/*
 * Implements the playlist data access object on top of Room's SQLite connection helpers, turning
 * rows of the Playlist, Song and PlaylistSongCrossRef tables into PlaylistEntity, SongEntity and
 * PlaylistWithSongsEntity objects. Every method takes its connection from the one shared
 * RoomDatabase in one of four ways: it blocks the caller (performBlocking), suspends
 * (performSuspending), returns a flow that re-runs its query whenever a listed table changes
 * (createFlow), or returns a paging source that re-runs a query with LIMIT and OFFSET. Writes go
 * through insert and delete adapters built once in init, or through prepared UPDATE and DELETE
 * statements. Relation reads load the playlists first, fetch all their songs in one batched query
 * keyed by playlist id, and join the two in memory. Each prepared statement is closed in a finally
 * block, so a failure while reading rows still releases it.
 */
package com.pelrazo.app.storage.impl.dao

import androidx.collection.LongSparseArray
import androidx.paging.PagingSource
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.coroutines.createFlow
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.pelrazo.app.storage.impl.entity.PlaylistEntity
import com.pelrazo.app.storage.impl.entity.PlaylistSongCrossRefEntity
import com.pelrazo.app.storage.impl.entity.PlaylistWithSongsEntity
import com.pelrazo.app.storage.impl.entity.SongEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Holds the database and four statement adapters for its lifetime; all other state lives inside
 * single method calls, so one instance can serve every caller of the PlaylistDao interface. The
 * suppressed diagnostic is Kotlin's check for overloads with clashing signatures.
 */
@Suppress("CONFLICTING_OVERLOADS")
public class PlaylistDao_Impl(
  __db: RoomDatabase,
) : PlaylistDao {
  /**
   * Shared database that every method runs its work on. Two booleans go with it to performBlocking
   * and performSuspending: the read-only flag and the in-transaction flag. createFlow takes only
   * the in-transaction flag.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter for PlaylistSongCrossRefEntity rows, shared by insertListItem and
   * insertListItems so single and batch inserts use the same statement.
   */
  private val __insertAdapterOfPlaylistSongCrossRefEntity:
      EntityInsertAdapter<PlaylistSongCrossRefEntity>

  /**
   * Adapter using INSERT OR REPLACE: when a row with the same key exists, SQLite deletes it and
   * writes the new one, so insertPlaylist does not fail on a duplicate id.
   */
  private val __insertAdapterOfPlaylistEntity: EntityInsertAdapter<PlaylistEntity>

  /**
   * Adapter using INSERT OR ABORT: a key clash aborts the statement with an error instead of
   * overwriting. insertPlaylistAndGetId uses this variant before returning the new row id.
   */
  private val __insertAdapterOfPlaylistEntity_1: EntityInsertAdapter<PlaylistEntity>

  /**
   * Delete adapter for cross-reference rows, used by deleteListItem and deleteListItems.
   */
  private val __deleteAdapterOfPlaylistSongCrossRefEntity:
      EntityDeleteOrUpdateAdapter<PlaylistSongCrossRefEntity>

  /**
   * Builds every adapter once; each adapter's SQL and bind logic are then reused for every later
   * insert or delete.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPlaylistSongCrossRefEntity = PlaylistSongCrossRefEntityInsertAdapter()
    this.__insertAdapterOfPlaylistEntity = object : EntityInsertAdapter<PlaylistEntity>() {
      // bind below fills the six placeholders in this column order, so a change to either the SQL
      // or bind must change both.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `Playlist` (`playlistId`,`playlistName`,`cover`,`createTimestamp`,`playTimes`,`needUpdate`) VALUES (?,?,?,?,?,?)"

      // Binds positions 1 to 6 from the entity. A null playlistId is bound as SQL NULL rather than
      // a number. needUpdate becomes 1 or 0 because SQLite has no boolean type, and playTimes is
      // widened from Int to Long.
      protected override fun bind(statement: SQLiteStatement, entity: PlaylistEntity) {
        val _tmpPlaylistId: Long? = entity.playlistId
        if (_tmpPlaylistId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpPlaylistId)
        }
        statement.bindText(2, entity.playlistName)
        val _tmpCover: String? = entity.cover
        if (_tmpCover == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCover)
        }
        statement.bindLong(4, entity.createTimestamp)
        statement.bindLong(5, entity.playTimes.toLong())
        // Boolean to integer: true is stored as 1 and false as 0; every reader in this class
        // treats any nonzero value as true.
        val _tmp: Int = if (entity.needUpdate) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
    this.__insertAdapterOfPlaylistEntity_1 = object : EntityInsertAdapter<PlaylistEntity>() {
      // Same column list and bind order as the replace adapter; only the conflict clause differs.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `Playlist` (`playlistId`,`playlistName`,`cover`,`createTimestamp`,`playTimes`,`needUpdate`) VALUES (?,?,?,?,?,?)"

      // Binds exactly as the replace adapter does, including NULL for a missing id and 1 or 0 for
      // needUpdate.
      protected override fun bind(statement: SQLiteStatement, entity: PlaylistEntity) {
        val _tmpPlaylistId: Long? = entity.playlistId
        if (_tmpPlaylistId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpPlaylistId)
        }
        statement.bindText(2, entity.playlistName)
        val _tmpCover: String? = entity.cover
        if (_tmpCover == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpCover)
        }
        statement.bindLong(4, entity.createTimestamp)
        statement.bindLong(5, entity.playTimes.toLong())
        val _tmp: Int = if (entity.needUpdate) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
    this.__deleteAdapterOfPlaylistSongCrossRefEntity =
        PlaylistSongCrossRefEntityDeleteAdapter()
  }

  /**
   * Writes all cross-reference rows in one write transaction (read-only false, in-transaction
   * true), so if one insert throws, none of the batch is kept.
   */
  public override suspend fun insertListItems(songs: List<PlaylistSongCrossRefEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaylistSongCrossRefEntity.insert(_connection, songs)
  }

  /**
   * Single-row counterpart of insertListItems, with the same adapter and transaction settings.
   */
  public override suspend fun insertListItem(songs: PlaylistSongCrossRefEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaylistSongCrossRefEntity.insert(_connection, songs)
  }

  /**
   * Inserts or overwrites a playlist. On a key match every column of the stored row takes the new
   * entity's values, including playTimes, createTimestamp and needUpdate.
   */
  public override suspend fun insertPlaylist(list: PlaylistEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaylistEntity.insert(_connection, list)
  }

  /**
   * Blocks the calling thread until the insert finishes, then returns the row id SQLite reports
   * for the inserted row. Because it uses the abort adapter, inserting an entity whose playlistId
   * already exists throws instead of replacing the row.
   */
  public override fun insertPlaylistAndGetId(list: PlaylistEntity): Long =
      performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPlaylistEntity_1.insertAndReturnId(_connection, list)
    _result
  }

  /**
   * Removes one cross-reference row through the delete adapter; this call leaves the Song and
   * Playlist tables untouched.
   */
  public override suspend fun deleteListItem(song: PlaylistSongCrossRefEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPlaylistSongCrossRefEntity.handle(_connection, song)
  }

  /**
   * Batch delete inside one write transaction; handleMultiple runs the adapter's delete once for
   * each element of songs.
   */
  public override suspend fun deleteListItems(songs: List<PlaylistSongCrossRefEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfPlaylistSongCrossRefEntity.handleMultiple(_connection, songs)
  }

  /**
   * Returns every playlist with its songs. It runs as a read-only transaction so the playlist
   * query and the batched song query see the same data. The statement is stepped twice. The first
   * pass only gathers playlist ids into _collectionSong, and the relation helper fills those
   * lists. After a reset, the second pass builds the entities and attaches the filled lists.
   */
  public override fun getPlaylistsWithSongs(): List<PlaylistWithSongsEntity> =
      performBlocking(__db, true, true) { _connection ->
    val _sql: String = "SELECT * FROM Playlist"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Column positions are looked up by name once, before stepping, so a missing column throws
      // here rather than partway through the loop.
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
      val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
      val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
      val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
      val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
      // Maps each playlist id to the list its songs will be appended to; these same list objects
      // end up inside the returned entities.
      val _collectionSong: LongSparseArray<ArrayList<SongEntity>> =
          LongSparseArray<ArrayList<SongEntity>>()
      // First pass: reads only the id column of each row.
      while (_stmt.step()) {
        val _tmpKey: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        // A row with a null id gets no entry and later receives a fresh empty list. A repeated id
        // keeps the first list, so two rows with one id would share a single song list.
        if (_tmpKey != null) {
          if (!_collectionSong.containsKey(_tmpKey)) {
            _collectionSong.put(_tmpKey, ArrayList<SongEntity>())
          }
        }
      }
      // Rewinds the statement so the loop below steps through the same rows again from the start;
      // without this, step() would return false at once and the result would be empty.
      _stmt.reset()
      // Fills every list in _collectionSong in place, using one query over the junction table, or
      // several when there are many ids.
      __fetchRelationshipSongAscomPelrazoAppStorageImplEntitySongEntity(_connection,
          _collectionSong)
      val _result: MutableList<PlaylistWithSongsEntity> =
          ArrayList<PlaylistWithSongsEntity>()
      // Second pass over the same rows, now that every song list is filled; it builds one
      // PlaylistWithSongsEntity per row in query order.
      while (_stmt.step()) {
        val _item_1: PlaylistWithSongsEntity
        val _tmpList: PlaylistEntity
        val _tmpPlaylistId: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpPlaylistId = null
        } else {
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpPlaylistName: String
        // playlistName is read without a null check because the entity field is non-null.
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpCover: String?
        if (_stmt.isNull(_columnIndexOfCover)) {
          _tmpCover = null
        } else {
          _tmpCover = _stmt.getText(_columnIndexOfCover)
        }
        val _tmpCreateTimestamp: Long
        _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
        val _tmpPlayTimes: Int
        // playTimes is read as a 64-bit value and narrowed to Int to match the entity field.
        _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
        val _tmpNeedUpdate: Boolean
        // Any nonzero stored value reads as true, so 1 and 2 both give true and only 0 gives
        // false.
        _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
        _tmpList =
            PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
            _tmpPlayTimes, _tmpNeedUpdate)
        // Reads the id again to use as the lookup key; for this row it equals _tmpPlaylistId.
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpSongCollection: ArrayList<SongEntity>
        // The first pass added an entry for every non-null id, so the lookup finds one unless the
        // ids read now differ from those seen in the first pass; only then is the error branch
        // reached.
        if (_tmpKey_1 != null) {
          val _item: ArrayList<SongEntity>? = _collectionSong.get(_tmpKey_1)
          if (_item != null) {
            _tmpSongCollection = _item
          } else {
            error("Required value was null.")
          }
        } else {
          // A null id cannot key into the map, so the playlist is paired with a new empty list
          // instead of failing.
          _tmpSongCollection = arrayListOf<SongEntity>()
        }
        _item_1 = PlaylistWithSongsEntity(_tmpList, _tmpSongCollection)
        _result.add(_item_1)
      }
      _result
    } finally {
      // Closing in finally releases the statement even when a column lookup or the error above
      // throws.
      _stmt.close()
    }
  }

  /**
   * Emits the full playlist list and emits again whenever the Playlist table changes; the query
   * runs inside a transaction (true). There is no ORDER BY, so rows come back in SQLite's default
   * order.
   */
  public override fun getAllPlaylist(): Flow<List<PlaylistEntity>> = createFlow(__db, true,
      arrayOf("Playlist")) { _connection ->
    val _sql: String = "SELECT * FROM Playlist"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
      val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
      val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
      val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
      val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
      val _result: MutableList<PlaylistEntity> = ArrayList<PlaylistEntity>()
      // Builds one PlaylistEntity per row, reversing the insert adapters' rules: a NULL id or
      // cover becomes null, and needUpdate is true for any nonzero value.
      while (_stmt.step()) {
        val _item: PlaylistEntity
        val _tmpPlaylistId: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpPlaylistId = null
        } else {
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpPlaylistName: String
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpCover: String?
        if (_stmt.isNull(_columnIndexOfCover)) {
          _tmpCover = null
        } else {
          _tmpCover = _stmt.getText(_columnIndexOfCover)
        }
        val _tmpCreateTimestamp: Long
        _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
        val _tmpPlayTimes: Int
        _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
        val _tmpNeedUpdate: Boolean
        _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
        _item =
            PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
            _tmpPlayTimes, _tmpNeedUpdate)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Observes one playlist. It emits the entity while the row exists and null once the row is
   * missing or deleted, re-running on every Playlist change without a transaction.
   */
  public override fun getPlayListByIdFlow(playlistId: Long): Flow<PlaylistEntity?> =
      createFlow(__db, false, arrayOf("Playlist")) { _connection ->
    val _sql: String = "SELECT * FROM Playlist WHERE playlistId == ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholders are 1-based; the single ? takes the id.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
      val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
      val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
      val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
      val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
      // Only the first row is read; any further rows the query might return are ignored.
      val _result: PlaylistEntity?
      if (_stmt.step()) {
        val _tmpPlaylistId: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpPlaylistId = null
        } else {
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpPlaylistName: String
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpCover: String?
        if (_stmt.isNull(_columnIndexOfCover)) {
          _tmpCover = null
        } else {
          _tmpCover = _stmt.getText(_columnIndexOfCover)
        }
        val _tmpCreateTimestamp: Long
        _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
        val _tmpPlayTimes: Int
        _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
        val _tmpNeedUpdate: Boolean
        _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
        _result =
            PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
            _tmpPlayTimes, _tmpNeedUpdate)
      } else {
        // When no row has the id, the flow emits null instead of throwing.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Blocking one-shot lookup that must find a row. Unlike the flow variant, it throws an
   * IllegalStateException through error() when no playlist has the id, so callers must pass an
   * existing id.
   */
  public override fun getPlayListById(playlistId: Long): PlaylistEntity =
      performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM Playlist WHERE playlistId == ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
      val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
      val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
      val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
      val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
      val _result: PlaylistEntity
      if (_stmt.step()) {
        val _tmpPlaylistId: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpPlaylistId = null
        } else {
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpPlaylistName: String
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpCover: String?
        if (_stmt.isNull(_columnIndexOfCover)) {
          _tmpCover = null
        } else {
          _tmpCover = _stmt.getText(_columnIndexOfCover)
        }
        val _tmpCreateTimestamp: Long
        _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
        val _tmpPlayTimes: Int
        _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
        val _tmpNeedUpdate: Boolean
        _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
        _result =
            PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
            _tmpPlayTimes, _tmpNeedUpdate)
      } else {
        error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.pelrazo.app.storage.`impl`.entity.PlaylistEntity'.")
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Blocking read of one playlist with its songs, inside a read-only transaction. It follows the
   * same two-pass scheme as getPlaylistsWithSongs and returns null when no playlist has the id.
   */
  public override fun getPlaylistsWithSongsWithPlayListId(playlistId: Long):
      PlaylistWithSongsEntity? = performBlocking(__db, true, true) { _connection ->
    val _sql: String = "SELECT * FROM Playlist WHERE playlistId == ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
      val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
      val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
      val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
      val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
      // For an existing id the map gets a single key, so the song fetch binds one placeholder.
      val _collectionSong: LongSparseArray<ArrayList<SongEntity>> =
          LongSparseArray<ArrayList<SongEntity>>()
      while (_stmt.step()) {
        val _tmpKey: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        if (_tmpKey != null) {
          if (!_collectionSong.containsKey(_tmpKey)) {
            _collectionSong.put(_tmpKey, ArrayList<SongEntity>())
          }
        }
      }
      // Rewinds before the second pass, as in getPlaylistsWithSongs; without it the single step
      // below would find no row and the method would return null.
      _stmt.reset()
      __fetchRelationshipSongAscomPelrazoAppStorageImplEntitySongEntity(_connection,
          _collectionSong)
      // Only the first matching row becomes the result; an empty result after the reset gives
      // null.
      val _result: PlaylistWithSongsEntity?
      if (_stmt.step()) {
        val _tmpList: PlaylistEntity
        val _tmpPlaylistId: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpPlaylistId = null
        } else {
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpPlaylistName: String
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpCover: String?
        if (_stmt.isNull(_columnIndexOfCover)) {
          _tmpCover = null
        } else {
          _tmpCover = _stmt.getText(_columnIndexOfCover)
        }
        val _tmpCreateTimestamp: Long
        _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
        val _tmpPlayTimes: Int
        _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
        val _tmpNeedUpdate: Boolean
        _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
        _tmpList =
            PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
            _tmpPlayTimes, _tmpNeedUpdate)
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpSongCollection: ArrayList<SongEntity>
        // Same lookup rule as the list variant: a non-null id was registered in the first pass,
        // and a null id gives an empty song list.
        if (_tmpKey_1 != null) {
          val _item: ArrayList<SongEntity>? = _collectionSong.get(_tmpKey_1)
          if (_item != null) {
            _tmpSongCollection = _item
          } else {
            error("Required value was null.")
          }
        } else {
          _tmpSongCollection = arrayListOf<SongEntity>()
        }
        _result = PlaylistWithSongsEntity(_tmpList, _tmpSongCollection)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Observable form of getPlaylistsWithSongsWithPlayListId. It lists all three tables because the
   * result depends on the playlist row, the junction rows and the song rows, so a change to any of
   * them re-runs the query. The work runs inside a transaction so both queries see one state.
   */
  public override fun getPlaylistsWithSongsWithPlayListIdFlow(playlistId: Long):
      Flow<PlaylistWithSongsEntity?> = createFlow(__db, true, arrayOf("PlaylistSongCrossRef", "Song",
      "Playlist")) { _connection ->
    val _sql: String = "SELECT * FROM Playlist WHERE playlistId == ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
      val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
      val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
      val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
      val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
      // Same first pass as the blocking variant: collect the id, fetch the songs, rewind, then
      // build.
      val _collectionSong: LongSparseArray<ArrayList<SongEntity>> =
          LongSparseArray<ArrayList<SongEntity>>()
      while (_stmt.step()) {
        val _tmpKey: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        if (_tmpKey != null) {
          if (!_collectionSong.containsKey(_tmpKey)) {
            _collectionSong.put(_tmpKey, ArrayList<SongEntity>())
          }
        }
      }
      // Needed so the second step sees the playlist row again.
      _stmt.reset()
      __fetchRelationshipSongAscomPelrazoAppStorageImplEntitySongEntity(_connection,
          _collectionSong)
      val _result: PlaylistWithSongsEntity?
      if (_stmt.step()) {
        val _tmpList: PlaylistEntity
        val _tmpPlaylistId: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpPlaylistId = null
        } else {
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpPlaylistName: String
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpCover: String?
        if (_stmt.isNull(_columnIndexOfCover)) {
          _tmpCover = null
        } else {
          _tmpCover = _stmt.getText(_columnIndexOfCover)
        }
        val _tmpCreateTimestamp: Long
        _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
        val _tmpPlayTimes: Int
        _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
        val _tmpNeedUpdate: Boolean
        _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
        _tmpList =
            PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
            _tmpPlayTimes, _tmpNeedUpdate)
        val _tmpKey_1: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpSongCollection: ArrayList<SongEntity>
        if (_tmpKey_1 != null) {
          val _item: ArrayList<SongEntity>? = _collectionSong.get(_tmpKey_1)
          if (_item != null) {
            _tmpSongCollection = _item
          } else {
            error("Required value was null.")
          }
        } else {
          _tmpSongCollection = arrayListOf<SongEntity>()
        }
        _result = PlaylistWithSongsEntity(_tmpList, _tmpSongCollection)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits a playlist's songs in playlist order and emits again when Song or PlaylistSongCrossRef
   * change. The inner JOIN drops junction rows whose mediaId matches no Song.mediaStoreId, so
   * songs missing from Song are silently left out.
   */
  public override fun getSongsByPlaylistIdFlow(playlistId: Long): Flow<List<SongEntity>> =
      createFlow(__db, false, arrayOf("Song", "PlaylistSongCrossRef")) { _connection ->
    val _sql: String =
        "SELECT s.* FROM Song as s JOIN PlaylistSongCrossRef as psc ON s.mediaStoreId = psc.mediaId WHERE psc.playlistId = ? ORDER BY psc.sortOrder DESC, psc.insertTime DESC, psc.mediaId DESC"
    // Rows are ordered by sortOrder descending, then newer insertTime first, then higher mediaId.
    // Example: rows with sortOrder 5 (inserted at 10), 5 (inserted at 20) and 2 come back as the 5
    // inserted at 20, then the 5 inserted at 10, then the 2.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      // Only songId and waveformData are read with a null check; every other column is read
      // directly, and like and isIgnore use the nonzero-is-true rule.
      val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
      val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
      val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
      val _columnIndexOfLike: Int = getColumnIndexOrThrow(_stmt, "like")
      val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
      val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
      val _columnIndexOfSortName: Int = getColumnIndexOrThrow(_stmt, "sortName")
      val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
      val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
      val _columnIndexOfBitRate: Int = getColumnIndexOrThrow(_stmt, "bitRate")
      val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
      val _columnIndexOfDigit: Int = getColumnIndexOrThrow(_stmt, "digit")
      val _columnIndexOfIsIgnore: Int = getColumnIndexOrThrow(_stmt, "isIgnore")
      val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
      val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
      val _columnIndexOfWaveformData: Int = getColumnIndexOrThrow(_stmt, "waveformData")
      val _result: MutableList<SongEntity> = ArrayList<SongEntity>()
      // Builds one SongEntity per joined row; the 21 constructor arguments follow the column order
      // read above.
      while (_stmt.step()) {
        val _item: SongEntity
        val _tmpSongId: Long?
        if (_stmt.isNull(_columnIndexOfSongId)) {
          _tmpSongId = null
        } else {
          _tmpSongId = _stmt.getLong(_columnIndexOfSongId)
        }
        val _tmpMediaStoreId: Long
        _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
        val _tmpPath: String
        _tmpPath = _stmt.getText(_columnIndexOfPath)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpSize: Long
        _tmpSize = _stmt.getLong(_columnIndexOfSize)
        val _tmpLike: Boolean
        _tmpLike = _stmt.getLong(_columnIndexOfLike).toInt() != 0
        val _tmpDuration: Long
        _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
        val _tmpSort: Int
        _tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
        val _tmpSortName: String
        _tmpSortName = _stmt.getText(_columnIndexOfSortName)
        val _tmpMimeType: String
        _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
        val _tmpAlbumId: Long
        _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpSampleRate: Int
        _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
        val _tmpBitRate: Int
        _tmpBitRate = _stmt.getLong(_columnIndexOfBitRate).toInt()
        val _tmpChannels: Int
        _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
        val _tmpDigit: Int
        _tmpDigit = _stmt.getLong(_columnIndexOfDigit).toInt()
        val _tmpIsIgnore: Boolean
        _tmpIsIgnore = _stmt.getLong(_columnIndexOfIsIgnore).toInt() != 0
        val _tmpDateModified: Long
        _tmpDateModified = _stmt.getLong(_columnIndexOfDateModified)
        val _tmpCodec: String
        _tmpCodec = _stmt.getText(_columnIndexOfCodec)
        val _tmpWaveformData: String?
        if (_stmt.isNull(_columnIndexOfWaveformData)) {
          _tmpWaveformData = null
        } else {
          _tmpWaveformData = _stmt.getText(_columnIndexOfWaveformData)
        }
        _item =
            SongEntity(_tmpSongId, _tmpMediaStoreId, _tmpPath, _tmpDisplayName, _tmpArtist,
            _tmpSize, _tmpLike, _tmpDuration, _tmpSort, _tmpSortName, _tmpMimeType, _tmpAlbumId,
            _tmpAlbum, _tmpSampleRate, _tmpBitRate, _tmpChannels, _tmpDigit, _tmpIsIgnore,
            _tmpDateModified, _tmpCodec, _tmpWaveformData)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Blocking one-shot form of getSongsByPlaylistIdFlow, with the same join and order, run
   * read-only and outside a transaction.
   */
  public override fun getSongsByPlaylistId(playlistId: Long): List<SongEntity> =
      performBlocking(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT s.* FROM Song as s JOIN PlaylistSongCrossRef as psc ON s.mediaStoreId = psc.mediaId WHERE psc.playlistId = ? ORDER BY psc.sortOrder DESC, psc.insertTime DESC, psc.mediaId DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
      val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
      val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
      val _columnIndexOfLike: Int = getColumnIndexOrThrow(_stmt, "like")
      val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
      val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
      val _columnIndexOfSortName: Int = getColumnIndexOrThrow(_stmt, "sortName")
      val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
      val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
      val _columnIndexOfBitRate: Int = getColumnIndexOrThrow(_stmt, "bitRate")
      val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
      val _columnIndexOfDigit: Int = getColumnIndexOrThrow(_stmt, "digit")
      val _columnIndexOfIsIgnore: Int = getColumnIndexOrThrow(_stmt, "isIgnore")
      val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
      val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
      val _columnIndexOfWaveformData: Int = getColumnIndexOrThrow(_stmt, "waveformData")
      val _result: MutableList<SongEntity> = ArrayList<SongEntity>()
      while (_stmt.step()) {
        val _item: SongEntity
        val _tmpSongId: Long?
        if (_stmt.isNull(_columnIndexOfSongId)) {
          _tmpSongId = null
        } else {
          _tmpSongId = _stmt.getLong(_columnIndexOfSongId)
        }
        val _tmpMediaStoreId: Long
        _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
        val _tmpPath: String
        _tmpPath = _stmt.getText(_columnIndexOfPath)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpSize: Long
        _tmpSize = _stmt.getLong(_columnIndexOfSize)
        val _tmpLike: Boolean
        _tmpLike = _stmt.getLong(_columnIndexOfLike).toInt() != 0
        val _tmpDuration: Long
        _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
        val _tmpSort: Int
        _tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
        val _tmpSortName: String
        _tmpSortName = _stmt.getText(_columnIndexOfSortName)
        val _tmpMimeType: String
        _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
        val _tmpAlbumId: Long
        _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpSampleRate: Int
        _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
        val _tmpBitRate: Int
        _tmpBitRate = _stmt.getLong(_columnIndexOfBitRate).toInt()
        val _tmpChannels: Int
        _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
        val _tmpDigit: Int
        _tmpDigit = _stmt.getLong(_columnIndexOfDigit).toInt()
        val _tmpIsIgnore: Boolean
        _tmpIsIgnore = _stmt.getLong(_columnIndexOfIsIgnore).toInt() != 0
        val _tmpDateModified: Long
        _tmpDateModified = _stmt.getLong(_columnIndexOfDateModified)
        val _tmpCodec: String
        _tmpCodec = _stmt.getText(_columnIndexOfCodec)
        val _tmpWaveformData: String?
        if (_stmt.isNull(_columnIndexOfWaveformData)) {
          _tmpWaveformData = null
        } else {
          _tmpWaveformData = _stmt.getText(_columnIndexOfWaveformData)
        }
        _item =
            SongEntity(_tmpSongId, _tmpMediaStoreId, _tmpPath, _tmpDisplayName, _tmpArtist,
            _tmpSize, _tmpLike, _tmpDuration, _tmpSort, _tmpSortName, _tmpMimeType, _tmpAlbumId,
            _tmpAlbum, _tmpSampleRate, _tmpBitRate, _tmpChannels, _tmpDigit, _tmpIsIgnore,
            _tmpDateModified, _tmpCodec, _tmpWaveformData)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits the playlists that hold at least one cross-reference row for mediaId. The match uses the
   * junction table only, so a playlist qualifies even if no Song row has that media id.
   */
  public override fun getPlaylistsHaveSong(mediaId: Long): Flow<List<PlaylistEntity>> =
      createFlow(__db, false, arrayOf("Playlist", "PlaylistSongCrossRef")) { _connection ->
    val _sql: String =
        "SELECT * FROM Playlist WHERE playlistId IN (SELECT playlistId FROM PlaylistSongCrossRef WHERE mediaId == ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // mediaId is compared with PlaylistSongCrossRef.mediaId, the column the song queries join to
      // Song.mediaStoreId.
      _stmt.bindLong(_argIndex, mediaId)
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
      val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
      val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
      val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
      val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
      val _result: MutableList<PlaylistEntity> = ArrayList<PlaylistEntity>()
      // The IN subquery only filters; it does not sort or repeat rows, so a playlist that holds
      // the song twice still appears once.
      while (_stmt.step()) {
        val _item: PlaylistEntity
        val _tmpPlaylistId: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpPlaylistId = null
        } else {
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpPlaylistName: String
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpCover: String?
        if (_stmt.isNull(_columnIndexOfCover)) {
          _tmpCover = null
        } else {
          _tmpCover = _stmt.getText(_columnIndexOfCover)
        }
        val _tmpCreateTimestamp: Long
        _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
        val _tmpPlayTimes: Int
        _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
        val _tmpNeedUpdate: Boolean
        _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
        _item =
            PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
            _tmpPlayTimes, _tmpNeedUpdate)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Complement of getPlaylistsHaveSong. When no junction row names mediaId, every playlist is
   * returned. Under SQL's NOT IN rules, a NULL playlistId among the subquery's rows makes the test
   * unknown for every playlist, and then no rows are returned.
   */
  public override fun getPlaylistsNotHavingSong(mediaId: Long): Flow<List<PlaylistEntity>> =
      createFlow(__db, false, arrayOf("Playlist", "PlaylistSongCrossRef")) { _connection ->
    val _sql: String =
        "SELECT * FROM Playlist WHERE playlistId NOT IN (SELECT playlistId FROM PlaylistSongCrossRef WHERE mediaId == ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, mediaId)
      val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
      val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
      val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
      val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
      val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
      val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
      val _result: MutableList<PlaylistEntity> = ArrayList<PlaylistEntity>()
      while (_stmt.step()) {
        val _item: PlaylistEntity
        val _tmpPlaylistId: Long?
        if (_stmt.isNull(_columnIndexOfPlaylistId)) {
          _tmpPlaylistId = null
        } else {
          _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
        }
        val _tmpPlaylistName: String
        _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
        val _tmpCover: String?
        if (_stmt.isNull(_columnIndexOfCover)) {
          _tmpCover = null
        } else {
          _tmpCover = _stmt.getText(_columnIndexOfCover)
        }
        val _tmpCreateTimestamp: Long
        _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
        val _tmpPlayTimes: Int
        _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
        val _tmpNeedUpdate: Boolean
        _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
        _item =
            PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
            _tmpPlayTimes, _tmpNeedUpdate)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Paging source over all playlists, newest createTimestamp first. LimitOffsetPagingSource
   * applies LIMIT and OFFSET to this query for each page and invalidates itself when the Playlist
   * table changes.
   */
  public override fun getAllPaging(): PagingSource<Int, PlaylistEntity> {
    val _sql: String = "SELECT * FROM Playlist ORDER BY createTimestamp DESC"
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql)
    // This query has no arguments, so the raw query is built without a binding function.
    return object : LimitOffsetPagingSource<PlaylistEntity>(_rawQuery, __db, "Playlist") {
      // Maps one page of rows, read-only and outside a transaction. limitOffsetQuery is the paged
      // form of the query, and its binding function is invoked before stepping so the query's
      // arguments are bound.
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<PlaylistEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
          val _columnIndexOfPlaylistName: Int = getColumnIndexOrThrow(_stmt, "playlistName")
          val _columnIndexOfCover: Int = getColumnIndexOrThrow(_stmt, "cover")
          val _columnIndexOfCreateTimestamp: Int = getColumnIndexOrThrow(_stmt, "createTimestamp")
          val _columnIndexOfPlayTimes: Int = getColumnIndexOrThrow(_stmt, "playTimes")
          val _columnIndexOfNeedUpdate: Int = getColumnIndexOrThrow(_stmt, "needUpdate")
          val _result: MutableList<PlaylistEntity> = ArrayList<PlaylistEntity>()
          while (_stmt.step()) {
            val _item: PlaylistEntity
            val _tmpPlaylistId: Long?
            if (_stmt.isNull(_columnIndexOfPlaylistId)) {
              _tmpPlaylistId = null
            } else {
              _tmpPlaylistId = _stmt.getLong(_columnIndexOfPlaylistId)
            }
            val _tmpPlaylistName: String
            _tmpPlaylistName = _stmt.getText(_columnIndexOfPlaylistName)
            val _tmpCover: String?
            if (_stmt.isNull(_columnIndexOfCover)) {
              _tmpCover = null
            } else {
              _tmpCover = _stmt.getText(_columnIndexOfCover)
            }
            val _tmpCreateTimestamp: Long
            _tmpCreateTimestamp = _stmt.getLong(_columnIndexOfCreateTimestamp)
            val _tmpPlayTimes: Int
            _tmpPlayTimes = _stmt.getLong(_columnIndexOfPlayTimes).toInt()
            val _tmpNeedUpdate: Boolean
            _tmpNeedUpdate = _stmt.getLong(_columnIndexOfNeedUpdate).toInt() != 0
            _item =
                PlaylistEntity(_tmpPlaylistId, _tmpPlaylistName, _tmpCover, _tmpCreateTimestamp,
                _tmpPlayTimes, _tmpNeedUpdate)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Emits the number of the playlist's songs that exist in Song. Because of the inner JOIN, five
   * junction rows of which one names a mediaId absent from Song give a count of 4.
   */
  public override fun getSongSizeByPlaylistId(playlistId: Long): Flow<Int> = createFlow(__db, false,
      arrayOf("Song", "PlaylistSongCrossRef")) { _connection ->
    val _sql: String =
        "SELECT COUNT(*) FROM Song as s JOIN PlaylistSongCrossRef as psc ON s.mediaStoreId = psc.mediaId WHERE psc.playlistId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      val _result: Int
      // COUNT(*) without GROUP BY always yields exactly one row, so step() returns true and the 0
      // fallback is only a default; column 0 holds the count.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Blocking one-shot form of getSongSizeByPlaylistId, with the same join and counting rule.
   */
  public override fun getSongSizeByPlaylistIdOnce(playlistId: Long): Int =
      performBlocking(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT COUNT(*) FROM Song as s JOIN PlaylistSongCrossRef as psc ON s.mediaStoreId = psc.mediaId WHERE psc.playlistId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits up to four distinct album ids of the playlist's songs, taken in playlist order. Fewer
   * than four distinct albums give a shorter list, and an empty playlist gives an empty list.
   */
  public override fun getCoverAlbumIds(playlistId: Long): Flow<List<Long>> =
      createFlow(__db, false, arrayOf("Song", "PlaylistSongCrossRef")) { _connection ->
    val _sql: String =
        (""
                + "SELECT DISTINCT s.albumId FROM Song AS s\n"
                + "           JOIN PlaylistSongCrossRef AS psc ON s.mediaStoreId = psc.mediaId\n"
                + "           WHERE psc.playlistId = ?\n"
                + "           ORDER BY psc.sortOrder DESC, psc.insertTime DESC, psc.mediaId DESC\n"
                + "           LIMIT 4")
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      // One Long per row, in query order.
      val _result: MutableList<Long> = ArrayList<Long>()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Emits the playlist's songs whose displayName or artist contains keyword, in playlist order,
   * and re-runs when Song or the junction table change.
   */
  public override fun searchSongsByPlaylistId(playlistId: Long, keyword: String):
      Flow<List<SongEntity>> = createFlow(__db, false, arrayOf("Song", "PlaylistSongCrossRef")) {
      _connection ->
    val _sql: String =
        (""
                + "SELECT s.* FROM Song AS s\n"
                + "           JOIN PlaylistSongCrossRef AS psc ON s.mediaStoreId = psc.mediaId\n"
                + "           WHERE psc.playlistId = ?\n"
                + "             AND (s.displayName LIKE '%' || ? || '%'\n"
                + "                  OR s.artist LIKE '%' || ? || '%')\n"
                + "           ORDER BY psc.sortOrder DESC, psc.insertTime DESC, psc.mediaId DESC")
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // keyword is bound twice, to positions 2 and 3, because the SQL has a separate placeholder
      // for each LIKE test. SQL builds the pattern as '%' || keyword || '%', so rock becomes
      // %rock%. An empty keyword gives %%, which matches every non-null name, and a % or _ inside
      // keyword acts as a wildcard.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      _argIndex = 2
      _stmt.bindText(_argIndex, keyword)
      _argIndex = 3
      _stmt.bindText(_argIndex, keyword)
      val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
      val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
      val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
      val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
      val _columnIndexOfLike: Int = getColumnIndexOrThrow(_stmt, "like")
      val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
      val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
      val _columnIndexOfSortName: Int = getColumnIndexOrThrow(_stmt, "sortName")
      val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
      val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
      val _columnIndexOfBitRate: Int = getColumnIndexOrThrow(_stmt, "bitRate")
      val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
      val _columnIndexOfDigit: Int = getColumnIndexOrThrow(_stmt, "digit")
      val _columnIndexOfIsIgnore: Int = getColumnIndexOrThrow(_stmt, "isIgnore")
      val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
      val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
      val _columnIndexOfWaveformData: Int = getColumnIndexOrThrow(_stmt, "waveformData")
      val _result: MutableList<SongEntity> = ArrayList<SongEntity>()
      while (_stmt.step()) {
        val _item: SongEntity
        val _tmpSongId: Long?
        if (_stmt.isNull(_columnIndexOfSongId)) {
          _tmpSongId = null
        } else {
          _tmpSongId = _stmt.getLong(_columnIndexOfSongId)
        }
        val _tmpMediaStoreId: Long
        _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
        val _tmpPath: String
        _tmpPath = _stmt.getText(_columnIndexOfPath)
        val _tmpDisplayName: String
        _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpSize: Long
        _tmpSize = _stmt.getLong(_columnIndexOfSize)
        val _tmpLike: Boolean
        _tmpLike = _stmt.getLong(_columnIndexOfLike).toInt() != 0
        val _tmpDuration: Long
        _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
        val _tmpSort: Int
        _tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
        val _tmpSortName: String
        _tmpSortName = _stmt.getText(_columnIndexOfSortName)
        val _tmpMimeType: String
        _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
        val _tmpAlbumId: Long
        _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpSampleRate: Int
        _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
        val _tmpBitRate: Int
        _tmpBitRate = _stmt.getLong(_columnIndexOfBitRate).toInt()
        val _tmpChannels: Int
        _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
        val _tmpDigit: Int
        _tmpDigit = _stmt.getLong(_columnIndexOfDigit).toInt()
        val _tmpIsIgnore: Boolean
        _tmpIsIgnore = _stmt.getLong(_columnIndexOfIsIgnore).toInt() != 0
        val _tmpDateModified: Long
        _tmpDateModified = _stmt.getLong(_columnIndexOfDateModified)
        val _tmpCodec: String
        _tmpCodec = _stmt.getText(_columnIndexOfCodec)
        val _tmpWaveformData: String?
        if (_stmt.isNull(_columnIndexOfWaveformData)) {
          _tmpWaveformData = null
        } else {
          _tmpWaveformData = _stmt.getText(_columnIndexOfWaveformData)
        }
        _item =
            SongEntity(_tmpSongId, _tmpMediaStoreId, _tmpPath, _tmpDisplayName, _tmpArtist,
            _tmpSize, _tmpLike, _tmpDuration, _tmpSort, _tmpSortName, _tmpMimeType, _tmpAlbumId,
            _tmpAlbum, _tmpSampleRate, _tmpBitRate, _tmpChannels, _tmpDigit, _tmpIsIgnore,
            _tmpDateModified, _tmpCodec, _tmpWaveformData)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Paged form of searchSongsByPlaylistId, with the same filter and order. The paging source
   * watches Song and PlaylistSongCrossRef and invalidates when either changes.
   */
  public override fun getSongsPagingByPlaylistId(playlistId: Long, keyword: String):
      PagingSource<Int, SongEntity> {
    val _sql: String =
        (""
            + "SELECT s.* FROM Song AS s\n"
            + "           JOIN PlaylistSongCrossRef AS psc ON s.mediaStoreId = psc.mediaId\n"
            + "           WHERE psc.playlistId = ?\n"
            + "                      AND (s.displayName LIKE '%' || ? || '%'\n"
            + "                  OR s.artist LIKE '%' || ? || '%')\n"
            + "           ORDER BY psc.sortOrder DESC, psc.insertTime DESC, psc.mediaId DESC")
    // The binding lambda captures playlistId and keyword; convertRows below applies it through
    // getBindingFunction for every page it reads.
    val _rawQuery: RoomRawQuery = RoomRawQuery(_sql) { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      _argIndex = 2
      _stmt.bindText(_argIndex, keyword)
      _argIndex = 3
      _stmt.bindText(_argIndex, keyword)
    }
    return object : LimitOffsetPagingSource<SongEntity>(_rawQuery, __db, "Song",
        "PlaylistSongCrossRef") {
      /**
       * Runs each page read as a read-only query outside a transaction and maps rows exactly as
       * getSongsByPlaylistId does.
       */
      protected override suspend fun convertRows(limitOffsetQuery: RoomRawQuery, itemCount: Int):
          List<SongEntity> = performSuspending(__db, true, false) { _connection ->
        val _stmt: SQLiteStatement = _connection.prepare(limitOffsetQuery.sql)
        // Binds playlistId and keyword before the first step; unbound placeholders would hold NULL
        // and the WHERE clause would match nothing.
        limitOffsetQuery.getBindingFunction().invoke(_stmt)
        try {
          val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
          val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
          val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
          val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
          val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
          val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
          val _columnIndexOfLike: Int = getColumnIndexOrThrow(_stmt, "like")
          val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
          val _columnIndexOfSort: Int = getColumnIndexOrThrow(_stmt, "sort")
          val _columnIndexOfSortName: Int = getColumnIndexOrThrow(_stmt, "sortName")
          val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
          val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
          val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
          val _columnIndexOfSampleRate: Int = getColumnIndexOrThrow(_stmt, "sampleRate")
          val _columnIndexOfBitRate: Int = getColumnIndexOrThrow(_stmt, "bitRate")
          val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
          val _columnIndexOfDigit: Int = getColumnIndexOrThrow(_stmt, "digit")
          val _columnIndexOfIsIgnore: Int = getColumnIndexOrThrow(_stmt, "isIgnore")
          val _columnIndexOfDateModified: Int = getColumnIndexOrThrow(_stmt, "dateModified")
          val _columnIndexOfCodec: Int = getColumnIndexOrThrow(_stmt, "codec")
          val _columnIndexOfWaveformData: Int = getColumnIndexOrThrow(_stmt, "waveformData")
          val _result: MutableList<SongEntity> = ArrayList<SongEntity>()
          while (_stmt.step()) {
            val _item: SongEntity
            val _tmpSongId: Long?
            if (_stmt.isNull(_columnIndexOfSongId)) {
              _tmpSongId = null
            } else {
              _tmpSongId = _stmt.getLong(_columnIndexOfSongId)
            }
            val _tmpMediaStoreId: Long
            _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
            val _tmpPath: String
            _tmpPath = _stmt.getText(_columnIndexOfPath)
            val _tmpDisplayName: String
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
            val _tmpArtist: String
            _tmpArtist = _stmt.getText(_columnIndexOfArtist)
            val _tmpSize: Long
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
            val _tmpLike: Boolean
            _tmpLike = _stmt.getLong(_columnIndexOfLike).toInt() != 0
            val _tmpDuration: Long
            _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
            val _tmpSort: Int
            _tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
            val _tmpSortName: String
            _tmpSortName = _stmt.getText(_columnIndexOfSortName)
            val _tmpMimeType: String
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
            val _tmpAlbumId: Long
            _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
            val _tmpAlbum: String
            _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
            val _tmpSampleRate: Int
            _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
            val _tmpBitRate: Int
            _tmpBitRate = _stmt.getLong(_columnIndexOfBitRate).toInt()
            val _tmpChannels: Int
            _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
            val _tmpDigit: Int
            _tmpDigit = _stmt.getLong(_columnIndexOfDigit).toInt()
            val _tmpIsIgnore: Boolean
            _tmpIsIgnore = _stmt.getLong(_columnIndexOfIsIgnore).toInt() != 0
            val _tmpDateModified: Long
            _tmpDateModified = _stmt.getLong(_columnIndexOfDateModified)
            val _tmpCodec: String
            _tmpCodec = _stmt.getText(_columnIndexOfCodec)
            val _tmpWaveformData: String?
            if (_stmt.isNull(_columnIndexOfWaveformData)) {
              _tmpWaveformData = null
            } else {
              _tmpWaveformData = _stmt.getText(_columnIndexOfWaveformData)
            }
            _item =
                SongEntity(_tmpSongId, _tmpMediaStoreId, _tmpPath, _tmpDisplayName, _tmpArtist,
                _tmpSize, _tmpLike, _tmpDuration, _tmpSort, _tmpSortName, _tmpMimeType, _tmpAlbumId,
                _tmpAlbum, _tmpSampleRate, _tmpBitRate, _tmpChannels, _tmpDigit, _tmpIsIgnore,
                _tmpDateModified, _tmpCodec, _tmpWaveformData)
            _result.add(_item)
          }
          _result
        } finally {
          _stmt.close()
        }
      }
    }
  }

  /**
   * Blocking read of the largest sortOrder in the playlist. MAX over no rows still returns one row
   * holding NULL, so an empty playlist yields null; with sortOrders 3 and 7 it returns 7.
   */
  public override fun getMaxSortOrderByPlaylistId(playlistId: Long): Long? =
      performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT MAX(sortOrder) FROM PlaylistSongCrossRef WHERE playlistId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      // The else branch handles a step() that finds no row; an aggregate query like this one
      // always produces a row.
      val _result: Long?
      if (_stmt.step()) {
        val _tmp: Long?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Blocking list of the playlist's media ids in playlist order. The ids come from
   * Song.mediaStoreId, so junction rows without a matching Song are left out.
   */
  public override fun getMediaIdsByPlaylistId(playlistId: Long): List<Long> =
      performBlocking(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT s.mediaStoreId FROM Song as s JOIN PlaylistSongCrossRef as psc ON s.mediaStoreId = psc.mediaId WHERE psc.playlistId = ? ORDER BY psc.sortOrder DESC, psc.insertTime DESC, psc.mediaId DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      val _result: MutableList<Long> = ArrayList<Long>()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets needUpdate to 1 for the playlist; an id with no row updates nothing and raises no error.
   */
  public override fun setNeedUpdate(playlistId: Long): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "update Playlist set needUpdate = 1 where playlistId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      // step() executes the UPDATE; its return value is not used because an UPDATE yields no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Renames a playlist in a write transaction. newName binds to position 1 and the id to position
   * 2, matching the order of the placeholders in the SQL.
   */
  public override suspend fun renamePlaylist(playlistId: Long, newName: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "update Playlist set playlistName = ? where playlistId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newName)
      _argIndex = 2
      _stmt.bindLong(_argIndex, playlistId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Increments playTimes inside the UPDATE itself, so the read and the write happen in one
   * statement rather than as a separate read and write from Kotlin.
   */
  public override fun addPlayTimes(playlistId: Long): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "update Playlist set playTimes = playTimes + 1 where playlistId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Blocking delete of the playlist row with this id. The lower-case table name works because
   * SQLite identifiers are case-insensitive. This statement touches only the Playlist table.
   */
  public override fun deleteList(playlistId: Long): Unit = performBlocking(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM playlist WHERE playlistId ==?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Suspending counterpart of deleteList, using the same statement inside a write transaction.
   */
  public override suspend fun deleteById(playlistId: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM playlist WHERE playlistId == ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playlistId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Suspending rename with the same effect as renamePlaylist: sets playlistName for the matching
   * id.
   */
  public override suspend fun saveNewNameById(playlistId: Long, newName: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE playlist SET playlistName = ? WHERE playlistId == ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, newName)
      _argIndex = 2
      _stmt.bindLong(_argIndex, playlistId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the sortOrder of one song in one playlist; both playlistId and mediaId must match.
   * sortOrder is bound first because its placeholder comes first in the SQL. Since the list
   * queries sort by sortOrder descending, a larger value moves the song toward the top.
   */
  public override fun updateSortOrder(
    playlistId: Long,
    mediaId: Long,
    sortOrder: Long,
  ): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE PlaylistSongCrossRef SET sortOrder = ? WHERE playlistId = ? AND mediaId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sortOrder)
      _argIndex = 2
      _stmt.bindLong(_argIndex, playlistId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Appends to each list in _map every Song linked to that playlist id through
   * PlaylistSongCrossRef. The keys are playlist ids, and the lists are changed in place, which is
   * how callers receive the songs.
   */
  private fun __fetchRelationshipSongAscomPelrazoAppStorageImplEntitySongEntity(_connection:
      SQLiteConnection, _map: LongSparseArray<ArrayList<SongEntity>>) {
    // An empty map means there are no non-null playlist ids; returning here avoids preparing a
    // query with an empty IN list.
    if (_map.isEmpty()) {
      return
    }
    // Keep the number of bound IN (...) arguments within SQLite's limit by fetching in chunks.
    if (_map.size() > 999) {
      // Processes the keys in chunks by calling this method on each chunk, so every SELECT stays
      // within the limit named above.
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipSongAscomPelrazoAppStorageImplEntitySongEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SELECT lists the 21 Song columns in a fixed order followed by the junction's playlistId,
    // which is why the indexes below are constants instead of name lookups. There is no ORDER BY,
    // so songs land in each list in whatever order SQLite returns them, unlike the ordered song
    // queries.
    _stringBuilder.append("SELECT `Song`.`songId` AS `songId`,`Song`.`mediaStoreId` AS `mediaStoreId`,`Song`.`path` AS `path`,`Song`.`displayName` AS `displayName`,`Song`.`artist` AS `artist`,`Song`.`size` AS `size`,`Song`.`like` AS `like`,`Song`.`duration` AS `duration`,`Song`.`sort` AS `sort`,`Song`.`sortName` AS `sortName`,`Song`.`mimeType` AS `mimeType`,`Song`.`albumId` AS `albumId`,`Song`.`album` AS `album`,`Song`.`sampleRate` AS `sampleRate`,`Song`.`bitRate` AS `bitRate`,`Song`.`channels` AS `channels`,`Song`.`digit` AS `digit`,`Song`.`isIgnore` AS `isIgnore`,`Song`.`dateModified` AS `dateModified`,`Song`.`codec` AS `codec`,`Song`.`waveformData` AS `waveformData`,_junction.`playlistId` FROM `PlaylistSongCrossRef` AS _junction INNER JOIN `Song` ON (_junction.`mediaId` = `Song`.`mediaStoreId`) WHERE _junction.`playlistId` IN (")
    // Number of playlist ids to bind; at most 999 here because larger maps were split above.
    val _inputSize: Int = _map.size()
    // Adds one ? per key, separated by commas; three keys give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binds the keys in the LongSparseArray's key order starting at position 1, so placeholder i+1
    // holds keyAt(i).
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // Index 21 is the 22nd selected column, the junction's playlistId, which picks the list a
      // row belongs to; indexes 0 to 20 follow the Song columns in the SELECT.
      val _itemKeyIndex: Int = 21
      val _columnIndexOfSongId: Int = 0
      val _columnIndexOfMediaStoreId: Int = 1
      val _columnIndexOfPath: Int = 2
      val _columnIndexOfDisplayName: Int = 3
      val _columnIndexOfArtist: Int = 4
      val _columnIndexOfSize: Int = 5
      val _columnIndexOfLike: Int = 6
      val _columnIndexOfDuration: Int = 7
      val _columnIndexOfSort: Int = 8
      val _columnIndexOfSortName: Int = 9
      val _columnIndexOfMimeType: Int = 10
      val _columnIndexOfAlbumId: Int = 11
      val _columnIndexOfAlbum: Int = 12
      val _columnIndexOfSampleRate: Int = 13
      val _columnIndexOfBitRate: Int = 14
      val _columnIndexOfChannels: Int = 15
      val _columnIndexOfDigit: Int = 16
      val _columnIndexOfIsIgnore: Int = 17
      val _columnIndexOfDateModified: Int = 18
      val _columnIndexOfCodec: Int = 19
      val _columnIndexOfWaveformData: Int = 20
      // One row arrives per junction row whose playlistId is among the bound keys and whose
      // mediaId matches a Song.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // A row whose playlist id is not a key in _map is skipped. Every matching junction row
        // adds one entry, so a list holds one SongEntity per matching junction row.
        val _tmpRelation: ArrayList<SongEntity>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: SongEntity
          val _tmpSongId: Long?
          if (_stmt.isNull(_columnIndexOfSongId)) {
            _tmpSongId = null
          } else {
            _tmpSongId = _stmt.getLong(_columnIndexOfSongId)
          }
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpPath: String
          _tmpPath = _stmt.getText(_columnIndexOfPath)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpLike: Boolean
          val _tmp: Int
          // like is stored as an integer; any nonzero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfLike).toInt()
          _tmpLike = _tmp != 0
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpSort: Int
          _tmpSort = _stmt.getLong(_columnIndexOfSort).toInt()
          val _tmpSortName: String
          _tmpSortName = _stmt.getText(_columnIndexOfSortName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpSampleRate: Int
          _tmpSampleRate = _stmt.getLong(_columnIndexOfSampleRate).toInt()
          val _tmpBitRate: Int
          _tmpBitRate = _stmt.getLong(_columnIndexOfBitRate).toInt()
          val _tmpChannels: Int
          _tmpChannels = _stmt.getLong(_columnIndexOfChannels).toInt()
          val _tmpDigit: Int
          _tmpDigit = _stmt.getLong(_columnIndexOfDigit).toInt()
          val _tmpIsIgnore: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsIgnore).toInt()
          _tmpIsIgnore = _tmp_1 != 0
          val _tmpDateModified: Long
          _tmpDateModified = _stmt.getLong(_columnIndexOfDateModified)
          val _tmpCodec: String
          _tmpCodec = _stmt.getText(_columnIndexOfCodec)
          val _tmpWaveformData: String?
          if (_stmt.isNull(_columnIndexOfWaveformData)) {
            _tmpWaveformData = null
          } else {
            _tmpWaveformData = _stmt.getText(_columnIndexOfWaveformData)
          }
          _item_1 =
              SongEntity(_tmpSongId, _tmpMediaStoreId, _tmpPath, _tmpDisplayName, _tmpArtist,
              _tmpSize, _tmpLike, _tmpDuration, _tmpSort, _tmpSortName, _tmpMimeType, _tmpAlbumId,
              _tmpAlbum, _tmpSampleRate, _tmpBitRate, _tmpChannels, _tmpDigit, _tmpIsIgnore,
              _tmpDateModified, _tmpCodec, _tmpWaveformData)
          // Adding to the shared list is what delivers the song to the caller's entity.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Released in finally after all rows are read, or when reading a row throws.
      _stmt.close()
    }
  }

  /**
   * Reports the type converter classes this DAO needs; the list is empty because every column maps
   * directly to a Long, String, Int or Boolean field.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
