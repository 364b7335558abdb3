/*
 * Rebuilds a member account screen inside the given vertical container from one
 * `MemberAccountPresentation` snapshot, two busy flags and caller-supplied callbacks. `render`
 * clears the body and then appends, in fixed order, an identity card, a membership hero card, a
 * benefits card and a footer note. When signed in, it also appends logout and account-management
 * buttons. Nothing is kept between calls, and labels and enabled states are only set while
 * building. The caller must therefore call `render` again whenever the state, `refreshing` or
 * `mutating` changes. All sizing and styling go through `BillingUi` helpers.
 */
package com.pelrazo.app.billing

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.pelrazo.app.R

internal object MemberAccountContent {
    /**
     * Bundles the click callbacks; `render` never invokes them while building, only wires them to
     * buttons.
     */
    data class Actions(
        val login: () -> Unit,
        val purchase: () -> Unit,
        val refresh: () -> Unit,
        val logout: () -> Unit,
        val manage: () -> Unit,
    )

    fun render(
        activity: Activity,
        body: LinearLayout,
        state: MemberAccountPresentation,
        refreshing: Boolean,
        mutating: Boolean,
        actions: Actions,
    ) {
        /**
         * Local extension so sizes read as `activity.dp(n)`, delegating the conversion to
         * `BillingUi.dp`.
         */
        fun Activity.dp(value: Int): Int = BillingUi.dp(this, value)

        // Appends a section to the body with the given top margin.
        fun add(view: View, topMargin: Int = 0) {
            body.addView(view, BillingUi.params(activity, topMargin = topMargin))
        }

        // One benefit row: large badge on the left, title and detail stacked on the right.
        fun benefit(parent: LinearLayout, badge: String, title: String, detail: String) {
            parent.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(BillingUi.text(activity, badge, 22f, BillingUi.ACCENT, true).apply { gravity = Gravity.CENTER },
                    LinearLayout.LayoutParams(activity.dp(38), activity.dp(48)))
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(BillingUi.text(activity, title, 14f, BillingUi.TEXT, true))
                    addView(BillingUi.text(activity, detail, 12f, BillingUi.MUTED),
                        BillingUi.params(activity, topMargin = 5))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = activity.dp(10) })
            }, BillingUi.params(activity, topMargin = 16))
        }

        /**
         * Clearing first makes repeated renders replace the previous sections instead of stacking
         * new ones below them.
         */
        body.removeAllViews()
        val card = BillingUi.card(activity, 18)
        card.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            // Purely decorative icon, hidden from accessibility services, shown as a 56dp square
            // with 6dp padding on a dark rounded background.
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.pelrazo_icon_legacy_foreground)
                background = BillingUi.shape(activity, Color.rgb(4, 13, 17), BillingUi.BORDER, 16)
                setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)))
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // A signed-in user sees their phone as the headline; otherwise a fixed sign-in
                // headline is shown.
                addView(BillingUi.text(activity, if (state.signedIn) state.phone else "登录 Pelrazo", 21f, BillingUi.TEXT, true))
                addView(BillingUi.text(activity, if (state.signedIn) "已登录 · Pelrazo 账号" else "属于你的音乐与画面", 12f, BillingUi.MUTED),
                    BillingUi.params(activity, topMargin = 7))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = activity.dp(14) })
        }, BillingUi.params(activity))

        /**
         * The explanation and login button appear only when signed out; unlike the other buttons,
         * login is never disabled by `refreshing` or `mutating`.
         */
        if (!state.signedIn) {
            card.addView(BillingUi.text(activity, "手机号验证后登录，未注册将自动创建账号。", 13f, BillingUi.MUTED),
                BillingUi.params(activity, topMargin = 16))
            card.addView(BillingUi.button(activity, state.primary) { actions.login() },
                BillingUi.params(activity, height = 52, topMargin = 18))
        }
        add(card)

        val hero = BillingUi.card(activity, 18)
        /**
         * Assigning a new background replaces the one the card helper set with a diagonal gradient
         * ending in the normal card color, with 20dp corners and a 1dp border.
         */
        hero.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.rgb(28, 53, 52), BillingUi.CARD)).apply {
            cornerRadius = activity.dp(20).toFloat()
            setStroke(activity.dp(1), Color.rgb(69, 101, 94))
        }
        hero.addView(BillingUi.text(activity, "PELRAZO / VISUAL MEMBERSHIP", 10f, Color.rgb(175, 202, 185), true))
        hero.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(BillingUi.text(activity, if (state.active) "视觉会员" else "十种专属画面，随心切换", 21f, BillingUi.TEXT, true),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // The renewal button exists only for active members and is disabled while either a
            // refresh or a mutation is in progress.
            if (state.active) addView(BillingUi.textButton(activity, "续费", BillingUi.ACCENT, actions.purchase).apply {
                isEnabled = !refreshing && !mutating
                background = BillingUi.shape(activity, Color.TRANSPARENT, Color.rgb(85, 124, 109), 12)
            }, LinearLayout.LayoutParams(activity.dp(72), activity.dp(44)).apply {
                marginStart = activity.dp(10)
            })
        }, BillingUi.params(activity, topMargin = 14))

        /**
         * The status line picks the refreshing message first, then `expiryLabel`, falling back to
         * `status` when that is null. Accent color is used only when active and not refreshing, so
         * an active member shows the refresh message at 16sp in the neutral color.
         */
        hero.addView(BillingUi.text(
            activity,
            if (refreshing) "正在刷新会员信息…" else state.expiryLabel ?: state.status,
            if (state.active) 16f else 13f,
            if (state.active && !refreshing) BillingUi.ACCENT else Color.rgb(215, 209, 180),
            true,
        ).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE },
            BillingUi.params(activity, topMargin = 14))
        hero.addView(BillingUi.text(activity, state.description, 13f, BillingUi.MUTED),
            BillingUi.params(activity, topMargin = 8))
        /**
         * The warning line is added only when `expiryWarning` is non-null.
         */
        state.expiryWarning?.let { hero.addView(BillingUi.text(activity, it, 12f, BillingUi.ERROR),
            BillingUi.params(activity, topMargin = 12)) }
        /**
         * For signed-in non-members, needing verification or an ongoing refresh shows a text
         * button that retries, or reads as in progress and stays disabled while refreshing;
         * otherwise the primary purchase button is shown, blocked only by `mutating`.
         */
        if (state.signedIn && !state.active) {
            if (state.needsVerification || refreshing) hero.addView(BillingUi.textButton(
                activity, if (refreshing) "正在刷新…" else "重试", BillingUi.ACCENT, actions.refresh,
            ).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START; isEnabled = !refreshing && !mutating
            }, BillingUi.params(activity, height = 44, topMargin = 10))
            else hero.addView(BillingUi.button(activity, state.primary) { actions.purchase() }.apply { isEnabled = !mutating },
                BillingUi.params(activity, height = 52, topMargin = 18))
        }
        add(hero, topMargin = 12)

        val benefits = BillingUi.card(activity, 18)
        benefits.addView(BillingUi.text(activity, "视觉会员权益", 15f, BillingUi.TEXT, true))
        /**
         * Benefit rows use fixed badge numbers and texts, independent of the presentation state.
         */
        benefit(benefits, "07", "会员动效", "安魂 · 音域回响·地形 · 音域回响·WE\n星河 · 唱片 · 星球 · 滚筒")
        benefit(benefits, "03", "高级视觉", "极光星河 · 琥珀唱片 · 深空星球")
        benefits.addView(BillingUi.text(activity, "专辑封面和虚空免费，其余十项视觉均可先预览。月度、年度会员权益相同，到期手动续费。", 12f, BillingUi.MUTED),
            BillingUi.params(activity, topMargin = 18))
        add(benefits, topMargin = 12)

        add(BillingUi.text(activity,
            "Pelrazo 账号与音乐平台账号独立。\n视觉会员不包含第三方音乐会员或曲库权限。", 12f, BillingUi.MUTED)
            .apply { gravity = Gravity.CENTER },
            topMargin = 20,
        )
        /**
         * Logout and account management appear only when signed in and are disabled during a
         * mutation but stay usable during a refresh.
         */
        if (state.signedIn) {
            add(BillingUi.textButton(activity, "退出登录", BillingUi.MUTED, actions.logout)
                .apply { isEnabled = !mutating; background = BillingUi.shape(activity, Color.TRANSPARENT, BillingUi.BORDER, 14) },
                topMargin = 12,
            )
            add(BillingUi.textButton(activity, "账号与安全", BillingUi.MUTED, actions.manage).apply {
                // OR-ing the underline flag keeps whatever paint flags the button already had.
                textSize = 12f; isEnabled = !mutating; paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            }, topMargin = 10)
        }
    }
}
