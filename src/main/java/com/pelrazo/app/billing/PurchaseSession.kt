/*
 * Rebuilds a stored purchase session from JSON and returns it only when every field passes
 * validation.
 */
package com.pelrazo.app.billing

import org.json.JSONObject

/** 购买会话；从存储的 JSON 读取时先校验各字段。 */
data class PurchaseSession(
    val token: String,
    val expiresAt: String,
    val accountId: String,
    val phoneMasked: String
) {
    companion object {
        fun fromStoredJson(json: JSONObject): PurchaseSession? = runCatching {
            PurchaseSession(
                json.getString("token"),
                json.getString("expiresAt"),
                json.getString("accountId"),
                json.getString("phoneMasked")
            ).also {
                // The token must be 16 to 8192 unreserved URL characters; a missing key or failed
                // require becomes null through runCatching.
                require(it.token.matches(Regex("[A-Za-z0-9._~-]{16,8192}")))
                require(PurchasePolicy.validTimestamp(it.expiresAt))
                require(it.accountId.isNotBlank() && PhoneOtpPolicy.validMaskedPhone(it.phoneMasked))
            }
        }.getOrNull()
    }
}
