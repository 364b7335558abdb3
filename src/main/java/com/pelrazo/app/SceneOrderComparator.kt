/*
 * Compares keys of a JSON object by the integer "order" field of each key's object, ascending.
 */
package com.pelrazo.app

import org.json.JSONObject

private class SceneOrderComparator(private val json: JSONObject) : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        // A null key, a missing or non-object entry, or an absent or unreadable order all count as
        // 0, so such keys sort together with order-0 entries.
        val ao = try { json.getJSONObject(a!!).let { if (it.has("order")) it.getInt("order") else 0 } } catch (_: Throwable) { 0 }
        val bo = try { json.getJSONObject(b!!).let { if (it.has("order")) it.getInt("order") else 0 } } catch (_: Throwable) { 0 }
        return ao.compareTo(bo)
    }
}
