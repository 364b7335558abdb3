/*
 * Immutable record of one named entry with its relOffset and size.
 */
package com.pelrazo.app

private data class StreamEntry(val name: String, val relOffset: Long, val size: Long)
