/*
 * Orders pairs by their first string ignoring case; the list never affects order.
 */
package com.pelrazo.app

private class PairNameComparator : Comparator<Pair<String, List<String>>> {
    override fun compare(a: Pair<String, List<String>>, b: Pair<String, List<String>>): Int = a.first.lowercase().compareTo(b.first.lowercase())
}
