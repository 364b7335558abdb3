/*
 * Copies audio files chosen through the system file picker into app storage and keeps a JSON index
 * that describes them. importFiles copies each content URI to a temporary file while hashing it,
 * then names the file by its SHA-256 digest. It probes the file for duration, tags and cover art,
 * then rewrites the whole index atomically. list reads the index back and returns only entries
 * whose audio file still exists. Both public methods are synchronized on the instance, so within
 * one object an import and a listing never interleave.
 */
package com.pelrazo.app.manager

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LocalMusicLibrary(private val context: Context) {
    /**
     * Audio files are named "<64 hex digits>.<extension>". Cover images are named "<same
     * key>.jpg".
     */
    private val songs = File(context.filesDir, "local_songs")
    private val covers = File(context.filesDir, "local_covers")
    /**
     * AtomicFile makes index writes all-or-nothing, so a failed write leaves the previous index in
     * place.
     */
    private val index = AtomicFile(File(context.filesDir, "mobile_music_library.json"))

    // A missing index file means an empty library.
    private fun records(): JSONArray = try {
        JSONArray(index.openRead().bufferedReader().use { it.readText() })
    } catch (_: FileNotFoundException) { JSONArray() }

    @Synchronized
    fun list(): JSONObject {
        val result = JSONArray()
        val saved = records()
        for (i in 0 until saved.length()) {
            val item = saved.getJSONObject(i)
            val fileName = item.optString("fileName")
            // Skips entries whose file name lacks the hash form or whose file has been deleted.
            // The index itself is not rewritten here.
            if (fileName.matches(Regex("[a-f0-9]{64}\\.[a-z0-9]+")) && File(songs, fileName).isFile) {
                result.put(item)
            }
        }
        return JSONObject().put("ok", true).put("tracks", result)
    }

    @Synchronized
    fun importFiles(uris: List<Uri>, metadata: JSONArray): JSONObject {
        songs.mkdirs(); covers.mkdirs()
        val existing = records()
        // Keyed by localKey in index order, so a re-imported file replaces its old entry in place
        // instead of adding a second one.
        val byKey = linkedMapOf<String, JSONObject>()
        for (i in 0 until existing.length()) {
            val item = existing.getJSONObject(i)
            byKey[item.getString("localKey")] = item
        }
        val imported = JSONArray()
        val failures = JSONArray()
        uris.forEach { uri ->
            var displayName = "音频文件"
            var temp: File? = null
            try {
                require(uri.scheme == "content") { "仅支持系统文件选择器中的文件" }
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0)?.let { displayName = it } }
                // Metadata is matched by display name, and the first match wins. A URI with no
                // match is skipped without being added to failures, although the finally block
                // still runs.
                val hint = (0 until metadata.length()).map { metadata.getJSONObject(it) }
                    .firstOrNull { it.optString("fileName") == displayName } ?: return@forEach
                // Takes the text after the last dot and lowercases it, so "Song.MP3" gives "mp3".
                // A name with no dot gives "" and fails the check below.
                val extension = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
                require(extension in setOf("mp3", "flac", "wav", "ogg", "m4a", "aac", "opus")) { "不支持的音频格式" }
                // The temp file is created inside the songs directory, so the later renameTo stays
                // on one filesystem.
                temp = File.createTempFile("import-", ".part", songs)
                val digest = MessageDigest.getInstance("SHA-256")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(temp).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // read returns -1 at end of stream, which ends the loop.
                            val read = input.read(buffer).takeIf { it >= 0 } ?: break
                            output.write(buffer, 0, read); digest.update(buffer, 0, read)
                        }
                    }
                } ?: error("无法读取文件")
                require(temp.length() > 0L) { "文件为空" }
                // Songs are stored under their SHA-256 hash, so identical files share one copy.
                val key = digest.digest().joinToString("") { "%02x".format(it) }
                val stored = "$key.$extension"
                val target = File(songs, stored)
                if (target.exists()) temp.delete() else check(temp.renameTo(target)) { "保存失败" }
                val item = JSONObject()
                    .put("localFileId", key).put("localKey", key).put("fileName", stored)
                    .put("localUrl", "/local-song/$stored").put("type", "local")
                    .put("source", "local").put("provider", "local")
                    .put("name", hint.optString("title").ifBlank { displayName.substringBeforeLast('.') })
                    .put("artist", hint.optString("artist").ifBlank { "本地音乐" })
                    .put("album", hint.optString("album"))
                    .put("lyric", hint.optString("lyric"))
                    .put("size", target.length())
                // Probe errors are swallowed, so the item keeps its hint or default values and may
                // lack duration. Tags override name and artist only where the hint left them
                // blank.
                val probe = MediaMetadataRetriever()
                try {
                    probe.setDataSource(target.absolutePath)
                    item.put("duration", probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L)
                    if (hint.optString("title").isBlank()) probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?.let { item.put("name", it) }
                    if (hint.optString("artist").isBlank()) probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?.let { item.put("artist", it) }
                    probe.embeddedPicture?.let { bytes ->
                        File(covers, "$key.jpg").writeBytes(bytes)
                        item.put("cover", "/local-cover/$key.jpg")
                    }
                } catch (_: Exception) {} finally { probe.release() }
                byKey[key] = item
                // Picking the same content twice adds it to imported only once.
                if ((0 until imported.length()).none { imported.getJSONObject(it).optString("localKey") == key }) imported.put(item)
            } catch (_: Exception) { failures.put(displayName) } finally { temp?.delete() }
        }
        // The index is written once, after all URIs are processed, even when every one failed.
        val output = index.startWrite()
        try { output.write(JSONArray(byKey.values.toList()).toString().toByteArray()); index.finishWrite(output) }
        catch (error: Exception) { index.failWrite(output); throw error }
        // ok is true only if at least one file was imported. library is re-read through list after
        // the write.
        return JSONObject().put("ok", imported.length() > 0).put("tracks", imported)
            .put("library", list().getJSONArray("tracks")).put("failures", failures)
    }
}
