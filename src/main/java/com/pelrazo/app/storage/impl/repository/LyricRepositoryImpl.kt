/*
 * Stores and loads per-media lyric records through ExtraInfoDao and maps them to the StoredLyrics
 * model of ILyricRepository. Reads copy the found row's fields one to one. Saves first look up the
 * row by media id, then either update it or insert a new entity.
 */
package com.pelrazo.app.storage.impl.repository

import com.pelrazo.app.storage.api.ILyricRepository
import com.pelrazo.app.storage.api.StoredLyrics
import com.pelrazo.app.storage.impl.dao.ExtraInfoDao
import com.pelrazo.app.storage.impl.entity.ExtraInfoEntity

/**
 * 歌词存储 API 的适配器
 *
 * 适配 ExtraInfoDao 到 ILyricRepository 接口，内部直接操作 ExtraInfoDao。
 */
class LyricRepositoryImpl(
    private val extraInfoDao: ExtraInfoDao
) : ILyricRepository {

    override suspend fun getLyrics(mediaId: Long): StoredLyrics? {
        // Yields null when the DAO finds no row for mediaId.
        return extraInfoDao.getLyricWithMediaId(mediaId)?.let {
            StoredLyrics(
                mediaId = it.mediaId,
                lyrics = it.lyrics,
                cover = it.cover,
                delay = it.delay,
                lyricSourceName = it.lyricSourceName
            )
        }
    }

    override suspend fun saveLyrics(
        mediaId: Long,
        lyrics: String?,
        cover: String?,
        sourceName: String?,
        delay: Long
    ) {
        // The existing row decides the path; on update, the cover argument is never written.
        val existing = extraInfoDao.getLyricWithMediaId(mediaId)
        if (existing != null) {
            extraInfoDao.updateLyricsAndSource(mediaId, lyrics, sourceName)
            // Delay is written only when it changed, e.g. stored 300 and new 300 skips the second
            // DAO call.
            if (existing.delay != delay) {
                extraInfoDao.updateDelay(mediaId, delay)
            }
        } else {
            extraInfoDao.insertLyric(
                ExtraInfoEntity(
                    mediaId = mediaId,
                    lyrics = lyrics,
                    cover = cover,
                    delay = delay,
                    lyricSourceName = sourceName
                )
            )
        }
    }

    override suspend fun updateDelay(mediaId: Long, delay: Long) {
        // Writes the delay directly, without first reading the row as saveLyrics does.
        extraInfoDao.updateDelay(mediaId, delay)
    }
}
