/*
 * Tests LocalMusicLibrary's import and listing against a content provider registered under the
 * picker authority, which serves a display name and bytes for each id. One import mixes a good
 * file picked twice, an empty file, a non-audio name, a file missing from the hints and a file
 * URI. Only the good file becomes a track, stored under the SHA-256 hex of its bytes. New
 * instances then rebuild the list from the stored index and from the files still on disk.
 */
package com.pelrazo.app.manager

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalMusicLibraryTest {
    /** What the system file picker hands out: named content with bytes behind it. */
    class Picked : ContentProvider() {
        /**
         * Keyed by the URI's last path segment.
         */
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
        override fun onCreate() = true
        /**
         * Returns one DISPLAY_NAME row only for a known id, and an empty cursor otherwise.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { files[uri.lastPathSegment]?.let { addRow(arrayOf(it.first)) } }
        /**
         * Copies the bytes to a temp file and opens it read-only, the way a picked document is
         * read.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File.createTempFile("picked", null).apply { writeBytes(files.getValue(uri.lastPathSegment!!).second) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun getType(uri: Uri) = "audio/mpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val picker = Robolectric.setupContentProvider(Picked::class.java, "picker")
    private fun pick(id: String, name: String, bytes: ByteArray): Uri {
        picker.files[id] = name to bytes
        return Uri.parse("content://picker/$id")
    }

    @Test
    fun importsUnderTheContentHashAndListsWhatStillExists() {
        val song = pick("1", "Song.MP3", "first song".toByteArray())
        // Hints are matched by fileName; title and artist become the track's name and artist.
        val hints = JSONArray().put(JSONObject().put("fileName", "Song.MP3").put("title", "标题").put("artist", "歌手"))
            .put(JSONObject().put("fileName", "empty.mp3")).put(JSONObject().put("fileName", "notes.txt"))
        val result = LocalMusicLibrary(context).importFiles(listOf(
            song, song, pick("2", "empty.mp3", ByteArray(0)), pick("3", "notes.txt", "x".toByteArray()),
            pick("4", "unlisted.mp3", "y".toByteArray()), Uri.fromFile(File("/tmp/x.mp3")),
        ), hints)
        assertTrue(result.toString(), result.getBoolean("ok"))
        // Expected file stem: the lowercase hex SHA-256 of the content.
        val key = MessageDigest.getInstance("SHA-256").digest("first song".toByteArray()).joinToString("") { "%02x".format(it) }
        val track = result.getJSONArray("tracks").getJSONObject(0)
        assertEquals(1, result.getJSONArray("tracks").length())
        assertEquals("$key.mp3", track.getString("fileName"))
        assertEquals("标题", track.getString("name"))
        assertEquals("歌手", track.getString("artist"))
        // 10 is the byte length of "first song".
        assertEquals(10L, track.getLong("size"))
        // Failures list rejected names in order, with one entry under a generic label instead of a
        // file name.
        assertEquals(listOf("empty.mp3", "notes.txt", "音频文件"),
            (0 until result.getJSONArray("failures").length()).map { result.getJSONArray("failures").getString(it) })
        // A new instance reads the rewritten index; a deleted file drops out of the list.
        assertEquals(1, LocalMusicLibrary(context).list().getJSONArray("tracks").length())
        // The stored copy lives in local_songs under filesDir and is named by the hash.
        File(context.filesDir, "local_songs/$key.mp3").delete()
        assertEquals(0, LocalMusicLibrary(context).list().getJSONArray("tracks").length())
        // An import with nothing in it reports ok as false.
        assertFalse(LocalMusicLibrary(context).importFiles(emptyList(), JSONArray()).getBoolean("ok"))
    }
}
