/*
 * Holds byte arrays by key and evicts the least recently read or written entries once an insertion
 * pushes count or size past its limit.
 */
package com.pelrazo.app.manager

// Access-ordered LRU cache bounded by entry count and total byte size.
internal class StaticCache : LinkedHashMap<String, ByteArray>(32, 0.75f, true) {
    private val maxEntries = 30
    private val maxTotalBytes = 4_194_304

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean {
        if (size > maxEntries) return true
        var total = 0L
        // LinkedHashMap removes at most one eldest entry per put, so the eldest entries are
        // removed here until the byte total, recomputed on each insert, fits again.
        for (bytes in values) total += bytes.size
        val iterator = entries.iterator()
        while (total > maxTotalBytes) {
            total -= iterator.next().value.size
            iterator.remove()
        }
        return false
    }
}
