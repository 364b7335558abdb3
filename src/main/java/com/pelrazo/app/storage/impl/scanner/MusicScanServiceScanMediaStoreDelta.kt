/*
 * Syncs only the given changed and deleted MediaStore IDs, guarded by the service's shared
 * scanning flag. On failure it queues a pending sync and schedules the debounced sync instead of
 * rethrowing.
 */
package com.pelrazo.app.storage.impl.scanner

import com.pelrazo.app.storage.api.ScanResult
import kotlinx.coroutines.CancellationException
import timber.log.Timber

/**
 * 增量扫描指定 MediaStore ID
 */
internal suspend fun scanMediaStoreDeltaImpl(
    changedMediaStoreIds: Set<Long>,
    deletedMediaStoreIds: Set<Long>,
    service: MusicScanService
): ScanResult {
    // A deletion alone is enough to run a sync.
    val triggeredIds = changedMediaStoreIds + deletedMediaStoreIds
    if (triggeredIds.isEmpty()) return ScanResult(0, 0, 0, 0)
    if (service._isScanning.value) {
        Timber.tag("MusicScanService").w("扫描已在进行中，跳过本次局部同步")
        return ScanResult(0, 0, 0, 0)
    }

    service._isScanning.value = true
    service.isCancelled = false
    return try {
        service.performMediaStoreDeltaSync(
            changedMediaStoreIds,
            deletedMediaStoreIds
        )
    } catch (e: CancellationException) {
        // A cancelled caller is not a failed import or sync; the cancel goes on up.
        throw e
    } catch (e: Exception) {
        Timber.tag("MusicScanService").e(e, "局部同步 MediaStore 失败，回退到全量增量扫描")
        // Empty ID sets with the flag set to true queue the broader fallback scan that the log
        // message announces.
        service.mergePendingMediaStoreSync(
            MusicScanService.PendingMediaStoreSync(emptySet(), emptySet(), true)
        )
        service.scheduleDebouncedMediaStoreSync()
        ScanResult(0, 0, 0, 0)
    } finally {
        // Cleared on every exit path so the next scan is not blocked.
        service._isScanning.value = false
        service._scanProgress.value = null
    }
}
