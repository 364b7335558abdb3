/*
 * Stand-in for the update server (no such server can be had here). It serves the release it is
 * given for the paid channel: version, notes and signing-certificate digest as given, and the APK
 * file whose size, SHA-256 and download address it works out itself; with no release it answers
 * that there is nothing newer.
 */
package com.pelrazo.stubs

import com.pelrazo.stubs.StandInServer.Reply
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class UpdatesStandIn {
    class Release(val versionCode: Long, val versionName: String, val notes: List<String>, val certificateSha256: String, val apk: File)

    @Volatile var release: Release? = null

    fun handle(method: String, path: String): Reply {
        val current = release
        if (method != "GET") return Reply.error(405, "METHOD_NOT_ALLOWED")
        if (path == "/v1/releases/latest/$CHANNEL") {
            if (current == null) return Reply.json(JSONObject().put("update", JSONObject.NULL))
            val bytes = current.apk.readBytes()
            return Reply.json(JSONObject().put("update", JSONObject()
                .put("channel", CHANNEL).put("packageName", PACKAGE)
                .put("versionCode", current.versionCode).put("versionName", current.versionName)
                .put("downloadUrl", "https://updates.example${artifactPath(current)}")
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                .put("certificateSha256", current.certificateSha256)
                .put("bytes", bytes.size.toLong())
                .put("notes", JSONArray(current.notes))))
        }
        if (current != null && path == artifactPath(current)) {
            return Reply(200, current.apk.readBytes(), "application/vnd.android.package-archive")
        }
        return Reply.error(404, "NOT_FOUND")
    }

    private fun artifactPath(release: Release) =
        "/v1/releases/artifacts/$CHANNEL/Pelrazo-Paid-$CHANNEL-${release.versionName}-${release.versionCode}.apk"

    private companion object {
        const val CHANNEL = "bytequay-pay"
        const val PACKAGE = "com.bytequay.pelrazo"
    }
}
