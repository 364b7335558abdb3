/*
 * Links one playlist id to one song id, recording when the link was made.
 */
package com.pelrazo.app.common.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * insertTime defaults to the wall-clock milliseconds at construction when not supplied.
 */
@Serializable
@Parcelize
data class PlaylistSongCrossRef(
    val playlistId: Long,
    val songId: Long,
    val insertTime: Long = System.currentTimeMillis()
) : Parcelable
