/*
 * Imports a chosen list of file paths by registering each path the app database lacks with
 * MediaStore, then running one delta sync over the collected row IDs. It shares the service's
 * scanning flag, cancel flag and progress state with the other scan entry points, so only one scan
 * runs at a time.
 */
package com.pelrazo.app.storage.impl.scanner

import com.pelrazo.app.storage.api.ScanProgress
import com.pelrazo.app.storage.api.ScanResult
import kotlinx.coroutines.CancellationException
import timber.log.Timber
import java.io.File

/**
 * 选择性导入文件：将指定文件注册到 MediaStore 后走纯 MediaStore 增量同步。
 */
internal suspend fun importSelectedFilesImpl(
    filePaths: List<String>,
    service: MusicScanService
): ScanResult {
    if (filePaths.isEmpty()) return ScanResult(0, 0, 0, 0)
    // Another scan already holds the flag, so this returns an empty result at once instead of
    // waiting.
    if (service._isScanning.value) {
        Timber.tag("MusicScanService").w("扫描已在进行中")
        return ScanResult(0, 0, 0, 0)
    }
    service._isScanning.value = true
    service.isCancelled = false
    try {
        val existingPaths = service.buildAppDbExistingPathsSet()
        val changedIds = mutableSetOf<Long>()
        var index = 0
        for (path in filePaths) {
            if (service.isCancelled) break
            // index counts every path visited, skipped ones included, and becomes the first result
            // value, so a cancel after 3 of 10 paths reports 3.
            index++
            service._scanProgress.value = ScanProgress(
                index,
                filePaths.size,
                File(path).name
            )
            if (path in existingPaths) continue
            // 扫描回调未返回 ID 时，回退到按路径查询 MediaStore
            val rowId = service.registerFileInMediaStore(path) ?: service.queryMediaStoreIdByPath(path) ?: continue
            changedIds += rowId
            // Recording the path skips a duplicate later in the same list.
            existingPaths += path
        }
        // The deleted set is empty because an import only adds or updates.
        val syncResult = service.performMediaStoreDeltaSync(changedIds, emptySet())
        Timber.tag("MusicScanService").i(
            "选择性导入完成: 选中=${filePaths.size}, 导入=${syncResult.newAdded}, 更新=${syncResult.updated}"
        )
        return ScanResult(
            index,
            syncResult.newAdded,
            syncResult.updated,
            0
        )
    } catch (e: CancellationException) {
        // A cancelled caller is not a failed import or sync; the cancel goes on up.
        throw e
    } catch (e: Exception) {
        Timber.tag("MusicScanService").e(e, "选择性导入失败")
        return ScanResult(0, 0, 0, 0)
    } finally {
        // Runs on success, failure and cancel, so the flag and progress never stay set.
        service._isScanning.value = false
        service._scanProgress.value = null
    }
}
