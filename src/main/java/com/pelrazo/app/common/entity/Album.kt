/*
 * Album metadata that can travel both through kotlinx serialization and as an Android Parcelable.
 * writeToParcel and CREATOR must handle the same fields in the same order.
 */
package com.pelrazo.app.common.entity

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * Represents an album.
 */
@Serializable
data class Album(
    val id: String,
    val title: String,
    val artist: String,
    val artworkUri: String? = null,
    val year: Int = 0,
    val numberOfSongs: Int = 0,
    val dateModified: Long = System.currentTimeMillis()
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        parcel.writeString(artist)
        // artworkUri is the only string that may be null here.
        parcel.writeString(artworkUri)
        parcel.writeInt(year)
        parcel.writeInt(numberOfSongs)
        parcel.writeLong(dateModified)
    }

    /**
     * 0 means no special contents such as file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Album> {
            override fun createFromParcel(parcel: Parcel): Album = Album(
                id = parcel.readString()!!,
                title = parcel.readString()!!,
                artist = parcel.readString()!!,
                artworkUri = parcel.readString(),
                year = parcel.readInt(),
                numberOfSongs = parcel.readInt(),
                dateModified = parcel.readLong()
            )
            // This creates a null-filled array of the requested size.
            override fun newArray(size: Int) = arrayOfNulls<Album>(size)
        }
    }
}
