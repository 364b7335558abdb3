package com.pelrazo.app.storage.impl.scanner

import com.pelrazo.app.storage.impl.dao.SongDao

/**
 * 按 MediaStore ID 查找已有歌曲的扫描信息。
 */
internal fun songScanInfoLookup(
    map: Map<Long, SongDao.SongScanInfo>
): (Long) -> SongDao.SongScanInfo? = map::get
