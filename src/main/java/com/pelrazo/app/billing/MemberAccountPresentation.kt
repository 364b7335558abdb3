/*
 * Builds the account screen's display state from a masked phone and a subscription snapshot,
 * trying four cases in order: signed out, verified active, verified inactive, and everything else
 * as a retryable sync problem. A null phone wins over any snapshot. Expiry strings are parsed as
 * ISO instants, and a parse failure drops the label or warning instead of throwing.
 */
package com.pelrazo.app.billing

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

data class MemberAccountPresentation(
    val signedIn: Boolean,
    val phone: String,
    val status: String,
    val description: String,
    val active: Boolean,
    val needsVerification: Boolean,
    val primary: String,
    val expiryLabel: String? = null,
    val expiryWarning: String? = null
) {
    companion object {
        /**
         * The now parameter lets callers fix the clock, and it is used only to measure remaining
         * time and decide whether the membership has expired.
         */
        fun from(phoneMasked: String?, snapshot: SubscriptionSnapshot, now: Instant = Instant.now()): MemberAccountPresentation {
            if (phoneMasked == null) {
                return MemberAccountPresentation(
                    false,
                    "",
                    "尚未登录",
                    "登录后可开通视觉会员，在其他设备恢复已购权益。",
                    false,
                    false,
                    "短信登录／注册"
                )
            }
            // A VERIFIED_ACTIVE status without hasVerifiedAccess does not enter this branch and
            // falls through to the retry state below.
            if (snapshot.status == SubscriptionStatus.VERIFIED_ACTIVE && snapshot.hasVerifiedAccess) {
                val entitlement = snapshot.entitlement
                val expiry = entitlement?.expiresAt
                val label = expiry?.let { raw ->
                    runCatching { DateTimeFormatter.ofPattern("yyyy年M月d日").withZone(ZoneId.of("Asia/Shanghai")).format(Instant.parse(raw)) }.getOrNull()
                }
                val expires = expiry?.let { runCatching { Instant.parse(it) }.getOrNull() }
                val remaining = expires?.let { Duration.between(now, it).seconds }
                // Warns only when 1 to 604,800 seconds remain, with days rounded up: 90,000
                // seconds gives (90,000 + 86,399) / 86,400 = 2 days.
                val warning = remaining?.takeIf { 1L <= it && it < 604_801L }?.let { value ->
                    val days = (value + 86_399L) / 86_400L
                    "会员将在${days}天内到期，可按需续费。"
                }
                return MemberAccountPresentation(
                    true,
                    phoneMasked,
                    "视觉会员已生效",
                    "全部十项专属视觉均可使用，到期手动续费。",
                    true,
                    false,
                    "续费",
                    label?.let { "有效期至 $it" },
                    warning
                )
            }
            if (snapshot.status == SubscriptionStatus.VERIFIED_INACTIVE) {
                val expiry = snapshot.entitlement?.expiresAt?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }
                // True when the expiry parsed and is at or before now, so a missing or unparseable
                // expiry is shown as never subscribed.
                val expired = expiry?.isAfter(now) == false
                return MemberAccountPresentation(
                    true,
                    phoneMasked,
                    if (expired) "视觉会员已到期" else "尚未开通视觉会员",
                    if (expired) "续开后恢复全部十项专属视觉，基础听歌不受影响。" else "开通后使用全部十项专属视觉，基础听歌保持免费。",
                    false,
                    false,
                    if (expired) "续费会员" else "开通会员"
                )
            }
            val status = when (snapshot.status) {
                SubscriptionStatus.CHECKING -> "正在刷新会员信息"
                SubscriptionStatus.NETWORK_UNAVAILABLE -> "暂时无法连接会员服务"
                SubscriptionStatus.SESSION_EXPIRED, SubscriptionStatus.SIGNED_OUT -> "登录已失效，请重新验证手机号"
                else -> "会员信息暂未同步"
            }
            // Every other status, including unlisted ones, shows as signed in but needing
            // verification, with a retry action.
            return MemberAccountPresentation(
                true,
                phoneMasked,
                status,
                "请检查网络后重试，听歌和原有配置不受影响。",
                false,
                true,
                "重试"
            )
        }
    }
}
