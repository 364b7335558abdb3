/*
 * Pairs one playlist with its list of songs, serializable and parcelable as one value.
 */
package com.pelrazo.app.common.entity

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class PlaylistWithSongs(
    val playlist: Playlist,
    val songs: List<Song>
) : Parcelable
