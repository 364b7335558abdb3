package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.common.entity.Song
import com.pelrazo.app.storage.impl.entity.SongEntity
import com.pelrazo.app.storage.impl.mapper.toCommon

// Maps each stored song row of a playlist to the shared song model.
internal val entityToSongMapper: suspend (SongEntity) -> Song = { entity ->
    entity.toCommon()
}
