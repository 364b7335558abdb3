/*
 * Ranks JSON keys by the numeric "order" inside the object each key names, smallest first.
 */
package com.pelrazo.app

import org.json.JSONObject

private class PanelOrderComparator(private val json: JSONObject) : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        // Missing entries, missing order fields, unparseable values and null keys all fall back to
        // 0, so nothing thrown here escapes the comparison.
        val ao = try { json.getJSONObject(a!!).let { if (it.has("order")) it.getInt("order") else 0 } } catch (_: Throwable) { 0 }
        val bo = try { json.getJSONObject(b!!).let { if (it.has("order")) it.getInt("order") else 0 } } catch (_: Throwable) { 0 }
        return ao.compareTo(bo)
    }
}
