/*
 * Defines a file ordering for sorting by modification time.
 */
package com.pelrazo.app.manager

import java.io.File

// Orders files by last-modified time, newest first.
private class BeatCacheComparator : Comparator<File> {
    override fun compare(first: File, second: File): Int {
        // Swapped arguments put larger timestamps first.
        return compareValues(second.lastModified(), first.lastModified())
    }
}
