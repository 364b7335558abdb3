/*
 * Reads album rows from MediaStore into AlbumEntity objects, either every album or only a given
 * set of album IDs. A null set means no filter and runs one unfiltered query. A non-null set is
 * split into chunks of at most 300 IDs, each sent as a parameterised IN clause, and the rows from
 * all chunks are appended to one list.
 */
package com.pelrazo.app.storage.impl.scanner

import android.content.ContentUris
import android.provider.MediaStore
import com.pelrazo.app.storage.impl.entity.AlbumEntity

/**
 * 从 MediaStore 读取专辑；albumIds 为 null 时读取全部，否则按 300 个一组分批查询。
 */
internal fun loadAlbums(
    albumIds: Set<Long>?,
    service: MusicScanService
): List<AlbumEntity> {
    // An empty set asks for nothing, unlike null, which asks for everything.
    if (albumIds != null && albumIds.isEmpty()) return emptyList()

    val albums = mutableListOf<AlbumEntity>()
    val uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
        MediaStore.Audio.Albums._ID,
        MediaStore.Audio.Albums.ALBUM,
        MediaStore.Audio.Albums.ARTIST,
        MediaStore.Audio.Albums.NUMBER_OF_SONGS,
        MediaStore.Audio.Albums.FIRST_YEAR
    )
    val chunks = if (albumIds == null) {
        // A single empty chunk marks the unfiltered case; the selection below turns it into a null
        // selection with no arguments.
        listOf(emptyList())
    } else {
        albumIds.toList().chunked(300)
    }
    for (chunk in chunks) {
        // One placeholder per ID: a chunk of 3 gives "_ID IN (?,?,?)", with the IDs bound as
        // strings on the next line.
        val selection = if (chunk.isEmpty()) null else "${MediaStore.Audio.Albums._ID} IN (${chunk.joinToString(",") { "?" }})"
        val selectionArgs = if (chunk.isEmpty()) null else chunk.map(Long::toString).toTypedArray()
        // The name ordering holds only within each chunk, so with several chunks the combined list
        // is not sorted overall.
        service.context.contentResolver.query(
            uri,
            projection,
            selection,
            selectionArgs,
            "${MediaStore.Audio.Albums.ALBUM} ASC"
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID)
            val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)
            val artistCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST)
            val countCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS)
            val yearCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.FIRST_YEAR)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                // A row whose album name is null is dropped.
                val name = cursor.getString(nameCol) ?: continue
                val artist = cursor.getString(artistCol) ?: "Unknown Artist"
                val count = cursor.getInt(countCol)
                val year = cursor.getInt(yearCol)
                // The art URI is the album's own content URI built from its ID, not a file path.
                val artUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    id
                ).toString()

                albums.add(
                    AlbumEntity(
                        id.toString(),
                        name,
                        artist,
                        artUri,
                        year,
                        count
                    )
                )
            }
        }
    }
    return albums
}
