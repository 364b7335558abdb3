/*
 * Orders files newest first by swapping operands on modification times.
 */
package com.pelrazo.app

import java.io.File

private class LoadSettingsNewestFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
