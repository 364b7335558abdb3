package com.pelrazo.app.update

import java.net.URI
import java.net.URISyntaxException

object UpdateArtifactPolicy {
    fun filename(channel: String, edition: String, version: String, code: Long): String {
        require(channel.matches(Regex("[a-z0-9][a-z0-9-]{1,31}")) && edition in setOf("ad", "paid"))
        require(version.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")) && code in 1..Int.MAX_VALUE)
        val editionLabel = if (edition == "paid") "Paid" else "Ad"
        // The paid build on the "3dm-pay" channel omits the channel from its file name.
        return if (channel == "3dm-pay" && edition == "paid") "Pelrazo-Paid-$version-$code.apk"
        else "Pelrazo-$editionLabel-$channel-$version-$code.apk"
    }

    fun originUrl(base: String, channel: String, edition: String, version: String, code: Long): String {
        val file = filename(channel, edition, version, code)
        val prefix = if (channel == "3dm-pay" && edition == "paid") "/pelrazo/download/paid/" else "/v1/releases/artifacts/$channel/"
        // Trailing slashes are trimmed so the prefix's leading slash is never doubled.
        return base.trimEnd('/') + prefix + file
    }

    @Throws(URISyntaxException::class)
    fun candidates(
        base: String,
        channel: String,
        edition: String,
        version: String,
        code: Long,
        sha: String,
        origin: String,
        cdn: String?,
    ): List<String> {
        require(sha.matches(Regex("[a-f0-9]{64}")))
        val uri = URI(base)
        // Base must be a bare https host with no credentials, query, fragment or path beyond "/".
        require(uri.scheme == "https" && uri.host != null && uri.userInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.path in setOf("", "/"))
        // Origin must equal the recomputed URL exactly.
        require(origin == originUrl(base, channel, edition, version, code))
        if (cdn.isNullOrBlank()) return listOf(origin)
        // Any CDN URL must embed this exact hash and the same file name.
        require(cdn == "https://dl.artifacts.example/pelrazo/downloads/$sha/${filename(channel, edition, version, code)}")
        // The CDN URL is listed before the origin.
        return listOf(cdn, origin)
    }
}
