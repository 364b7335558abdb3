package com.pelrazo.app

import com.pelrazo.app.feature.lyrics.domain.LyricsUseCases
import com.pelrazo.app.lyric_core.entity.SongLyrics

/** 按标题搜索全部歌词来源 */
private suspend fun searchLyricOnlineResults(
    lyricCases: LyricsUseCases,
    title: String
): List<SongLyrics> = lyricCases.searchAllLyrics(title)
