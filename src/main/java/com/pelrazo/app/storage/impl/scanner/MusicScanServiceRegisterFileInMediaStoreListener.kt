/*
 * Resumes a suspended coroutine when a MediaScannerConnection scan finishes, passing back the
 * MediaStore row ID.
 */
package com.pelrazo.app.storage.impl.scanner

import android.media.MediaScannerConnection
import android.net.Uri
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RegisterFileInMediaStoreListener(
    private val cont: CancellableContinuation<Long?>
) : MediaScannerConnection.OnScanCompletedListener {

    override fun onScanCompleted(path: String?, uri: Uri?) {
        // Null when the scan gives no URI or its last segment is not a number.
        val id = uri?.lastPathSegment?.toLongOrNull()
        cont.resume(id)
    }
}
