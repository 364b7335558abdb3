/*
 * Turns a Song into a Media3 MediaItem for playback. Its content URI is built from the MediaStore
 * id, and its tags and audio fields are copied into the metadata and a Bundle of extras.
 */
package com.pelrazo.app.player.impl.utils

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.common.entity.getCoverUri

/**
 * Song 音频扩展函数
 * 提供 Song 对象的核心扩展功能
 */
fun Song.getSongUri(): Uri {
    return Uri.parse("content://media/external/audio/media/" + this.mediaStoreId)
}

fun Song.toMediaItem(): MediaItem {
    return MediaItem.Builder()
        .setMediaId(this.mediaStoreId.toString())
        .setUri(this.getSongUri())
        .setMimeType(this.mimeType)
        .setRequestMetadata(
            MediaItem.RequestMetadata.Builder()
                .setMediaUri(this.getSongUri())
                .build()
        )
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(this.displayName)
                .setDisplayTitle(this.displayName)
                .setArtist(this.artist)
                .setSubtitle(this.artist)
                .setExtras(Bundle().apply {
                    // These extras hold fields that MediaMetadata has no slot for. Code reading
                    // them must use these exact string keys.
                    putLong("mediaStoreId", this@toMediaItem.mediaStoreId)
                    putLong("albumId", this@toMediaItem.albumId)
                    putInt("sampleRate", this@toMediaItem.sampleRate)
                    putInt("bitRate", this@toMediaItem.bitRate)
                    putInt("channels", this@toMediaItem.channels)
                    putInt("digit", this@toMediaItem.digit)
                    putString("waveformData", this@toMediaItem.waveformData)
                })
                .setDurationMs(this.duration)
                .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .setArtworkUri(this.getCoverUri())
                .build()
        )
        .setMimeType(this.mimeType)
        .build()
}
