/*
 * Sorts keys of a JSON object ascending by the "order" value stored in each key's nested object.
 */
package com.pelrazo.app

import org.json.JSONObject

private class ResetSceneOrderComparator(private val json: JSONObject) : Comparator<String> {
    override fun compare(a: String?, b: String?): Int {
        // Any failure, including a null key or a non-object value, yields 0 rather than an
        // exception, as does a nested object with no order field.
        val ao = try { json.getJSONObject(a!!).let { if (it.has("order")) it.getInt("order") else 0 } } catch (_: Throwable) { 0 }
        val bo = try { json.getJSONObject(b!!).let { if (it.has("order")) it.getInt("order") else 0 } } catch (_: Throwable) { 0 }
        return ao.compareTo(bo)
    }
}
