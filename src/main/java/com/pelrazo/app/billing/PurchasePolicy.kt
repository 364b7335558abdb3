/*
 * Stateless validation rules for billing input: allowed SKUs and payment providers, order id
 * format, API base URLs, ISO-8601 timestamps, and whether a priced product can be bought. Every
 * check returns a boolean or null instead of throwing, so callers can reject bad data without
 * handling exceptions.
 */
package com.pelrazo.app.billing

import java.net.URI
import java.time.Instant

object PurchasePolicy {
    val SKUS = setOf("pelrazo_monthly", "pelrazo_yearly")
    fun provider(value: String) = value == "wechat" || value == "alipay"
    fun validOrderId(value: String) = value.matches(Regex("[A-Za-z0-9_-]{1,128}"))

    /** 校验 API 根地址（仅 https，无用户信息/查询/片段/编码路径），不合格返回 null。 */
    fun apiBaseUrl(raw: String): String? = runCatching {
        if (raw.isBlank() || raw != raw.trim() || raw.length > 2048) return@runCatching null
        val uri = URI(raw)
        if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.rawUserInfo != null ||
            uri.rawQuery != null || uri.rawFragment != null || uri.port !in -1..65535 || uri.port == 0) return@runCatching null
        if (uri.rawPath.orEmpty().contains('%') || uri.path.orEmpty().contains("..")) return@runCatching null
        raw.trimEnd('/')
    }.getOrNull()

    /** 将 ISO-8601 时间解析为毫秒时间戳，解析失败返回 null。 */
    fun timestampMs(value: String): Long? = runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()

    fun validTimestamp(value: String) = timestampMs(value) != null
    /**
     * Only a positive amount in CNY passes; a null or zero amount always fails.
     */
    fun purchasable(configured: Boolean, amountMinor: Int?, currency: String, enabled: Boolean) =
        configured && amountMinor != null && amountMinor > 0 && currency == "CNY" && enabled
}
