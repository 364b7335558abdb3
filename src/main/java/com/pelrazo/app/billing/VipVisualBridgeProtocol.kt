/*
 * Defines the event names, the feature allow-list, intent validation and the JSON shapes the
 * controller sends to the page. status copies a snapshot's fields, while unavailable is the fixed
 * no-access shape.
 */
package com.pelrazo.app.billing

import org.json.JSONObject

/** Pure data/validation framework for the embedded JavaScript VIP bridge. */
object VipVisualBridgeProtocol {
    const val STATUS_EVENT = "pelrazo:vip-visual-status"
    const val PURCHASE_EVENT = "pelrazo:vip-visual-purchase"

    val FEATURES = setOf(
        "tunnel", "orbit", "vinyl", "river", "workshop",
        "aurora", "amber", "cosmos", "requiem", "topography"
    )

    /**
     * The whole string must be 1 to 80 ASCII letters, digits, underscores or hyphens, so an empty
     * intent is rejected.
     */
    fun validIntent(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{1,80}"))

    fun status(snapshot: SubscriptionSnapshot): JSONObject =
        JSONObject()
            .put("status", snapshot.status.name)
            .put("hasVerifiedAccess", snapshot.hasVerifiedAccess)
            .put("expiresAt", snapshot.entitlement?.expiresAt ?: JSONObject.NULL)
            .put("accountGeneration", snapshot.accountGeneration)

    fun unavailable(): JSONObject =
        JSONObject()
            .put("status", "UNAVAILABLE")
            .put("hasVerifiedAccess", false)
            .put("expiresAt", JSONObject.NULL)
            .put("accountGeneration", -1)
}
