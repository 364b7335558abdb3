/*
 * Orders files largest first by comparing lengths with operands swapped.
 */
package com.pelrazo.app

import java.io.File

private class ScanFolderLargestFirstComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = b.length().compareTo(a.length())
}
