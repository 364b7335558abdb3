/*
 * Orders files most recently modified first by reversing the time comparison.
 */
package com.pelrazo.app

import java.io.File

private class ScanLocalSongsNewestFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
