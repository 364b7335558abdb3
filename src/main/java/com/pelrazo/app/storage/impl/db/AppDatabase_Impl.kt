/*
 * Defines the concrete SQLite schema and wiring for the app's Room database of songs, playlists,
 * playlist membership, per-song extra info, play history, albums and scan folders. When the
 * library opens the file, it asks createOpenDelegate for a delegate. That delegate creates all
 * seven tables on a fresh database, drops them when a destructive rebuild is needed, and checks
 * that every table's columns and indices exactly match what the entities expect. The same seven
 * table names are repeated in dropAllTables, createInvalidationTracker and clearAllTables, so a
 * table added to one list must be added to all of them. DAO implementations are built lazily on
 * first request and then reused for the life of the database object.
 */
package com.pelrazo.app.storage.impl.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.DBUtil
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection
import com.pelrazo.app.storage.impl.dao.AlbumDao
import com.pelrazo.app.storage.impl.dao.AlbumDao_Impl
import com.pelrazo.app.storage.impl.dao.ExtraInfoDao
import com.pelrazo.app.storage.impl.dao.ExtraInfoDao_Impl
import com.pelrazo.app.storage.impl.dao.PlayHistoryDao
import com.pelrazo.app.storage.impl.dao.PlayHistoryDao_Impl
import com.pelrazo.app.storage.impl.dao.PlaylistDao
import com.pelrazo.app.storage.impl.dao.PlaylistDao_Impl
import com.pelrazo.app.storage.impl.dao.ScanFolderDao
import com.pelrazo.app.storage.impl.dao.ScanFolderDao_Impl
import com.pelrazo.app.storage.impl.dao.SongDao
import com.pelrazo.app.storage.impl.dao.SongDao_Impl
import kotlin.reflect.KClass

/**
 * Subclasses AppDatabase, supplying the schema hooks the base class calls while opening and the
 * DAO accessors it declares; warnings for unchecked casts and deprecated API are silenced for the
 * whole class.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO field uses Kotlin's default synchronized lazy, so the implementation is built at most
   * once even if two threads ask at the same moment, and every caller shares that one instance;
   * the implementation is handed this database object so its queries go through it.
   */
  private val _songDao: Lazy<SongDao> = lazy {
    SongDao_Impl(this)
  }

  /**
   * Same single-instance rule as the song DAO; no PlaylistDao_Impl exists until playlistDao() is
   * first called.
   */
  private val _playlistDao: Lazy<PlaylistDao> = lazy {
    PlaylistDao_Impl(this)
  }

  private val _extraInfoDao: Lazy<ExtraInfoDao> = lazy {
    ExtraInfoDao_Impl(this)
  }

  private val _playHistoryDao: Lazy<PlayHistoryDao> = lazy {
    PlayHistoryDao_Impl(this)
  }

  private val _albumDao: Lazy<AlbumDao> = lazy {
    AlbumDao_Impl(this)
  }

  private val _scanFolderDao: Lazy<ScanFolderDao> = lazy {
    ScanFolderDao_Impl(this)
  }

  /**
   * Called by the base class while it sets up its connection handling; the returned delegate holds
   * every schema decision, so changing a table means changing createAllTables, onValidateSchema
   * and the identity hash together.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first constructor argument is the schema version the library compares with the version
    // stored in the file to decide whether to create, migrate or just open; the first hash string
    // must equal the value inserted into room_master_table at the end of createAllTables.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(15, "5521269a933be539bfb0febcc667d595", "909363ebd84bdaa87c876a1ace0257e4") {
      // Runs when the database has no schema yet, or after dropAllTables during a destructive
      // rebuild; IF NOT EXISTS makes each statement a no-op when the table or index is already
      // there. Column types and nullability here must match the TableInfo entries in
      // onValidateSchema, or validation of this table fails.
      public override fun createAllTables(connection: SQLiteConnection) {
        // songId is a nullable AUTOINCREMENT key, so inserting a row with a null id lets SQLite
        // assign the next rowid, and ids of deleted rows are not handed out again; waveformData is
        // the only Song column allowed to be NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Song` (`songId` INTEGER PRIMARY KEY AUTOINCREMENT, `mediaStoreId` INTEGER NOT NULL, `path` TEXT NOT NULL, `displayName` TEXT NOT NULL, `artist` TEXT NOT NULL, `size` INTEGER NOT NULL, `like` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `sort` INTEGER NOT NULL, `sortName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `albumId` INTEGER NOT NULL, `album` TEXT NOT NULL, `sampleRate` INTEGER NOT NULL, `bitRate` INTEGER NOT NULL, `channels` INTEGER NOT NULL, `digit` INTEGER NOT NULL, `isIgnore` INTEGER NOT NULL, `dateModified` INTEGER NOT NULL, `codec` TEXT NOT NULL, `waveformData` TEXT)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_Song_displayName` ON `Song` (`displayName`)")
        // The unique index means two Song rows can never share a mediaStoreId; inserting a
        // duplicate raises a constraint error unless the calling DAO method chose a conflict
        // strategy that replaces or ignores it.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_Song_mediaStoreId` ON `Song` (`mediaStoreId`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_Song_isIgnore` ON `Song` (`isIgnore`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_Song_sortName` ON `Song` (`sortName`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_Song_songId` ON `Song` (`songId`)")
        // playlistName is required while cover may be NULL; Playlist has no indices, so any lookup
        // other than by playlistId scans the whole table.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Playlist` (`playlistId` INTEGER PRIMARY KEY AUTOINCREMENT, `playlistName` TEXT NOT NULL, `cover` TEXT, `createTimestamp` INTEGER NOT NULL, `playTimes` INTEGER NOT NULL, `needUpdate` INTEGER NOT NULL)")
        // Membership rows are keyed by the pair (playlistId, mediaId), so a given mediaId appears
        // at most once per playlist; sortOrder becomes 0 when an insert omits it, and that default
        // is also declared in onValidateSchema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `PlaylistSongCrossRef` (`playlistId` INTEGER NOT NULL, `mediaId` INTEGER NOT NULL, `insertTime` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`playlistId`, `mediaId`))")
        // The composite index covers reads of one playlist in sortOrder order, and the mediaId
        // index below covers finding every playlist row for a given song.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlaylistSongCrossRef_playlistId_sortOrder` ON `PlaylistSongCrossRef` (`playlistId`, `sortOrder`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlaylistSongCrossRef_mediaId` ON `PlaylistSongCrossRef` (`mediaId`)")
        // Unlike Song, this id is AUTOINCREMENT NOT NULL, which is why validation expects
        // notNull=true for it; the unique mediaId index allows only one extra_info row per media
        // id.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `extra_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `lyrics` TEXT NOT NULL, `cover` TEXT NOT NULL, `delay` INTEGER NOT NULL, `lyricSourceName` TEXT NOT NULL)")
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_extra_info_mediaId` ON `extra_info` (`mediaId`)")
        // Every PlayHistory column except id is NOT NULL, so inserts must carry empty strings or
        // zeros instead of nulls; the seven indices that follow speed filtering but each one adds
        // work to every insert.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `PlayHistory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT NOT NULL, `duration` INTEGER NOT NULL, `playedDuration` INTEGER NOT NULL, `position` INTEGER NOT NULL, `actionType` INTEGER NOT NULL, `contextType` TEXT NOT NULL, `contextId` INTEGER NOT NULL, `sessionId` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `source` TEXT NOT NULL, `isCompleted` INTEGER NOT NULL, `extra` TEXT NOT NULL, `time` INTEGER NOT NULL)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlayHistory_mediaId` ON `PlayHistory` (`mediaId`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlayHistory_time` ON `PlayHistory` (`time`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlayHistory_mediaId_time` ON `PlayHistory` (`mediaId`, `time`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlayHistory_actionType` ON `PlayHistory` (`actionType`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlayHistory_contextType` ON `PlayHistory` (`contextType`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlayHistory_sessionId` ON `PlayHistory` (`sessionId`)")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_PlayHistory_isCompleted` ON `PlayHistory` (`isCompleted`)")
        // AlbumEntity has a TEXT primary key with no AUTOINCREMENT, so every insert must supply
        // its own id; artworkUri is the only nullable column.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `AlbumEntity` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `artworkUri` TEXT, `year` INTEGER NOT NULL, `numberOfSongs` INTEGER NOT NULL, `dateModified` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // uriString and displayName are required while pathPrefix may be NULL; with no index, a
        // lookup by uriString scans every row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ScanFolder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `uriString` TEXT NOT NULL, `displayName` TEXT NOT NULL, `folderType` INTEGER NOT NULL, `pathPrefix` TEXT, `addedAt` INTEGER NOT NULL, `isAccessible` INTEGER NOT NULL)")
        // Bookkeeping table the library reads on later opens to compare the stored identity hash
        // with the delegate's.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id makes INSERT OR REPLACE overwrite the single row rather than add another;
        // the hash literal must stay identical to the first hash passed to the delegate
        // constructor.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5521269a933be539bfb0febcc667d595')")
      }

      // Drops only the seven entity tables, and their indices go with them; room_master_table is
      // left in place, and createAllTables later overwrites its one row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Song`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Playlist`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `PlaylistSongCrossRef`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `extra_info`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `PlayHistory`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `AlbumEntity`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `ScanFolder`")
      }

      // Nothing runs after creation, so a new database starts with all seven tables empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Every open, whether of a fresh or an existing file, sets up the invalidation tracker on
      // this connection; without it, writes to the tracked tables would never reach observers of
      // those tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Before any migration runs, full-text-search sync triggers are dropped from the connection
      // so they cannot fire while tables are being altered.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        DBUtil.dropFtsSyncTriggers(connection)
      }

      // Nothing runs after migrations; the table comparison in onValidateSchema is what confirms
      // the migrated schema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the live one with read, and returns a
      // failure at the first mismatch, so later tables go unchecked once one fails. Block order
      // therefore only decides which table the error names. Equality compares columns (name, type,
      // nullability, primary-key position, default), foreign keys and indices.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column arguments are the name, SQL type, whether it is NOT NULL, its position in the
        // primary key (0 means not part of it) and its default value; the map is keyed by the
        // column name.
        val _columnsSong: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // songId is declared INTEGER PRIMARY KEY AUTOINCREMENT without NOT NULL, so the expected
        // entry is notNull=false at primary-key position 1; writing true here would make every
        // existing Song table fail the check.
        _columnsSong.put("songId", TableInfo.Column("songId", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("mediaStoreId", TableInfo.Column("mediaStoreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("like", TableInfo.Column("like", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("duration", TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("sort", TableInfo.Column("sort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("sortName", TableInfo.Column("sortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("albumId", TableInfo.Column("albumId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("album", TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("sampleRate", TableInfo.Column("sampleRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("bitRate", TableInfo.Column("bitRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("channels", TableInfo.Column("channels", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("digit", TableInfo.Column("digit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("isIgnore", TableInfo.Column("isIgnore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("dateModified", TableInfo.Column("dateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSong.put("codec", TableInfo.Column("codec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // waveformData is the lone nullable Song column, matching its bare TEXT type in the CREATE
        // statement.
        _columnsSong.put("waveformData", TableInfo.Column("waveformData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set means validation demands that the live table has no foreign keys at all.
        val _foreignKeysSong: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSong: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSong.add(TableInfo.Index("index_Song_displayName", false, listOf("displayName"), listOf("ASC")))
        // Only this index is unique (second argument true), matching CREATE UNIQUE INDEX above; a
        // non-unique index with the same name and columns would still fail equality.
        _indicesSong.add(TableInfo.Index("index_Song_mediaStoreId", true, listOf("mediaStoreId"), listOf("ASC")))
        _indicesSong.add(TableInfo.Index("index_Song_isIgnore", false, listOf("isIgnore"), listOf("ASC")))
        _indicesSong.add(TableInfo.Index("index_Song_sortName", false, listOf("sortName"), listOf("ASC")))
        _indicesSong.add(TableInfo.Index("index_Song_songId", false, listOf("songId"), listOf("ASC")))
        val _infoSong: TableInfo = TableInfo("Song", _columnsSong, _foreignKeysSong, _indicesSong)
        // read loads the live table's columns, foreign keys and indices from the connection; a
        // table that does not exist comes back with no columns and so never equals the expected
        // info.
        val _existingSong: TableInfo = read(connection, "Song")
        if (!_infoSong.equals(_existingSong)) {
          // The failure text names the table and its entity class, then prints the expected and
          // found TableInfo on separate lines; trimMargin strips everything up to each leading
          // bar, so the source indentation does not leak into the message.
          return RoomOpenDelegate.ValidationResult(false, """
              |Song(com.pelrazo.app.storage.impl.entity.SongEntity).
              | Expected:
              |""".trimMargin() + _infoSong + """
              |
              | Found:
              |""".trimMargin() + _existingSong)
        }
        // Playlist has a nullable AUTOINCREMENT key and no indices, so playlistId is expected with
        // notNull=false at primary-key position 1, just like songId.
        val _columnsPlaylist: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaylist.put("playlistId", TableInfo.Column("playlistId", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylist.put("playlistName", TableInfo.Column("playlistName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylist.put("cover", TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylist.put("createTimestamp", TableInfo.Column("createTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylist.put("playTimes", TableInfo.Column("playTimes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylist.put("needUpdate", TableInfo.Column("needUpdate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaylist: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaylist: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaylist: TableInfo = TableInfo("Playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist)
        val _existingPlaylist: TableInfo = read(connection, "Playlist")
        if (!_infoPlaylist.equals(_existingPlaylist)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |Playlist(com.pelrazo.app.storage.impl.entity.PlaylistEntity).
              | Expected:
              |""".trimMargin() + _infoPlaylist + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylist)
        }
        // Composite key example: playlistId gets position 1 and mediaId position 2, the same order
        // as PRIMARY KEY(`playlistId`, `mediaId`); swapping the two numbers fails validation even
        // though the columns themselves are unchanged.
        val _columnsPlaylistSongCrossRef: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaylistSongCrossRef.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistSongCrossRef.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaylistSongCrossRef.put("insertTime", TableInfo.Column("insertTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is given as the SQL text "0" to match DEFAULT 0 in the table definition;
        // dropping it in either place makes this table mismatch.
        _columnsPlaylistSongCrossRef.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaylistSongCrossRef: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaylistSongCrossRef: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlaylistSongCrossRef.add(TableInfo.Index("index_PlaylistSongCrossRef_playlistId_sortOrder", false, listOf("playlistId", "sortOrder"), listOf("ASC", "ASC")))
        _indicesPlaylistSongCrossRef.add(TableInfo.Index("index_PlaylistSongCrossRef_mediaId", false, listOf("mediaId"), listOf("ASC")))
        val _infoPlaylistSongCrossRef: TableInfo = TableInfo("PlaylistSongCrossRef", _columnsPlaylistSongCrossRef, _foreignKeysPlaylistSongCrossRef, _indicesPlaylistSongCrossRef)
        val _existingPlaylistSongCrossRef: TableInfo = read(connection, "PlaylistSongCrossRef")
        if (!_infoPlaylistSongCrossRef.equals(_existingPlaylistSongCrossRef)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |PlaylistSongCrossRef(com.pelrazo.app.storage.impl.entity.PlaylistSongCrossRefEntity).
              | Expected:
              |""".trimMargin() + _infoPlaylistSongCrossRef + """
              |
              | Found:
              |""".trimMargin() + _existingPlaylistSongCrossRef)
        }
        // Here id is expected NOT NULL because extra_info declares it AUTOINCREMENT NOT NULL,
        // unlike Song, Playlist and ScanFolder.
        val _columnsExtraInfo: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExtraInfo.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtraInfo.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtraInfo.put("lyrics", TableInfo.Column("lyrics", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtraInfo.put("cover", TableInfo.Column("cover", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtraInfo.put("delay", TableInfo.Column("delay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExtraInfo.put("lyricSourceName", TableInfo.Column("lyricSourceName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExtraInfo: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExtraInfo: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesExtraInfo.add(TableInfo.Index("index_extra_info_mediaId", true, listOf("mediaId"), listOf("ASC")))
        val _infoExtraInfo: TableInfo = TableInfo("extra_info", _columnsExtraInfo, _foreignKeysExtraInfo, _indicesExtraInfo)
        val _existingExtraInfo: TableInfo = read(connection, "extra_info")
        if (!_infoExtraInfo.equals(_existingExtraInfo)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |extra_info(com.pelrazo.app.storage.impl.entity.ExtraInfoEntity).
              | Expected:
              |""".trimMargin() + _infoExtraInfo + """
              |
              | Found:
              |""".trimMargin() + _existingExtraInfo)
        }
        // All seventeen PlayHistory columns are expected NOT NULL, and the seven indices below
        // must match the CREATE INDEX statements by name, uniqueness, columns and column order.
        val _columnsPlayHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlayHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("album", TableInfo.Column("album", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("duration", TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("playedDuration", TableInfo.Column("playedDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("actionType", TableInfo.Column("actionType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("contextType", TableInfo.Column("contextType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("contextId", TableInfo.Column("contextId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("isCompleted", TableInfo.Column("isCompleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("extra", TableInfo.Column("extra", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlayHistory.put("time", TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlayHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlayHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPlayHistory.add(TableInfo.Index("index_PlayHistory_mediaId", false, listOf("mediaId"), listOf("ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_PlayHistory_time", false, listOf("time"), listOf("ASC")))
        // Column order matters here: an index on (mediaId, time) is a different index from one on
        // (time, mediaId), both to SQLite and to this comparison.
        _indicesPlayHistory.add(TableInfo.Index("index_PlayHistory_mediaId_time", false, listOf("mediaId", "time"), listOf("ASC", "ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_PlayHistory_actionType", false, listOf("actionType"), listOf("ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_PlayHistory_contextType", false, listOf("contextType"), listOf("ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_PlayHistory_sessionId", false, listOf("sessionId"), listOf("ASC")))
        _indicesPlayHistory.add(TableInfo.Index("index_PlayHistory_isCompleted", false, listOf("isCompleted"), listOf("ASC")))
        val _infoPlayHistory: TableInfo = TableInfo("PlayHistory", _columnsPlayHistory, _foreignKeysPlayHistory, _indicesPlayHistory)
        val _existingPlayHistory: TableInfo = read(connection, "PlayHistory")
        if (!_infoPlayHistory.equals(_existingPlayHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |PlayHistory(com.pelrazo.app.storage.impl.entity.PlayHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoPlayHistory + """
              |
              | Found:
              |""".trimMargin() + _existingPlayHistory)
        }
        val _columnsAlbumEntity: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The TEXT id is expected NOT NULL at primary-key position 1, because the table declares
        // it NOT NULL and lists it in PRIMARY KEY(`id`).
        _columnsAlbumEntity.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumEntity.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumEntity.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumEntity.put("artworkUri", TableInfo.Column("artworkUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumEntity.put("year", TableInfo.Column("year", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumEntity.put("numberOfSongs", TableInfo.Column("numberOfSongs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbumEntity.put("dateModified", TableInfo.Column("dateModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbumEntity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbumEntity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbumEntity: TableInfo = TableInfo("AlbumEntity", _columnsAlbumEntity, _foreignKeysAlbumEntity, _indicesAlbumEntity)
        val _existingAlbumEntity: TableInfo = read(connection, "AlbumEntity")
        if (!_infoAlbumEntity.equals(_existingAlbumEntity)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |AlbumEntity(com.pelrazo.app.storage.impl.entity.AlbumEntity).
              | Expected:
              |""".trimMargin() + _infoAlbumEntity + """
              |
              | Found:
              |""".trimMargin() + _existingAlbumEntity)
        }
        // ScanFolder follows Song's key pattern: AUTOINCREMENT without NOT NULL, so id is expected
        // nullable at position 1; pathPrefix is its other nullable column.
        val _columnsScanFolder: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScanFolder.put("id", TableInfo.Column("id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanFolder.put("uriString", TableInfo.Column("uriString", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanFolder.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanFolder.put("folderType", TableInfo.Column("folderType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanFolder.put("pathPrefix", TableInfo.Column("pathPrefix", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanFolder.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanFolder.put("isAccessible", TableInfo.Column("isAccessible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScanFolder: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScanFolder: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoScanFolder: TableInfo = TableInfo("ScanFolder", _columnsScanFolder, _foreignKeysScanFolder, _indicesScanFolder)
        val _existingScanFolder: TableInfo = read(connection, "ScanFolder")
        if (!_infoScanFolder.equals(_existingScanFolder)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ScanFolder(com.pelrazo.app.storage.impl.entity.ScanFolderEntity).
              | Expected:
              |""".trimMargin() + _infoScanFolder + """
              |
              | Found:
              |""".trimMargin() + _existingScanFolder)
        }
        // Reached only when all seven tables matched; a null message together with true marks
        // success.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches exactly the seven listed tables; the shadow-table and view maps stay empty
   * because the schema declares no full-text tables or views. A table left out of this list would
   * change without notifying its observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "Song", "Playlist", "PlaylistSongCrossRef", "extra_info", "PlayHistory", "AlbumEntity", "ScanFolder")
  }

  /**
   * Deletes the rows of all seven tables through the base class while keeping the tables and
   * indices; the false flag agrees with the empty foreign-key sets checked in onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "Song", "Playlist", "PlaylistSongCrossRef", "extra_info", "PlayHistory", "AlbumEntity", "ScanFolder")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing; the base
   * class checks this map against the converters supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SongDao::class, SongDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaylistDao::class, PlaylistDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ExtraInfoDao::class, ExtraInfoDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlayHistoryDao::class, PlayHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AlbumDao::class, AlbumDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ScanFolderDao::class, ScanFolderDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration spec classes are required, so the set is returned empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * An empty list means no automatic migrations exist; any move from an older schema version must
   * come from Migration objects given to the database builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the shared lazy instance and constructs it only on the first call.
   */
  public override fun songDao(): SongDao = _songDao.value

  public override fun playlistDao(): PlaylistDao = _playlistDao.value

  /**
   * Returns the single ExtraInfoDao_Impl built over the extra_info table, the same instance on
   * every call.
   */
  public override fun lyricDao(): ExtraInfoDao = _extraInfoDao.value

  public override fun playHistoryDao(): PlayHistoryDao = _playHistoryDao.value

  public override fun albumDao(): AlbumDao = _albumDao.value

  public override fun scanFolderDao(): ScanFolderDao = _scanFolderDao.value
}
