/*
 * Orders files alphabetically by name, ignoring case through lowercase comparison.
 */
package com.pelrazo.app

import java.io.File

private class ImageFileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = a.name.lowercase().compareTo(b.name.lowercase())
}
