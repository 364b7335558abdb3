/*
 * Runs the membership purchase screen. It reads account and entitlement state from
 * SubscriptionRepository and rebuilds the whole view tree in render() from that state plus a set
 * of activity flags. Network work goes through task(), which runs one job at a time on a single
 * background thread and applies the result on the main thread. A local generation counter is
 * bumped on logout, session expiry and destroy so that late results are dropped. The usual flow is
 * loadCatalog, then refresh, then purchase, which creates a checkout and starts CheckoutActivity
 * for a result; the return arrives through onActivityResult, onNewIntent with
 * ACTION_PAYMENT_RETURN, or onResume, and each sets callbackPending so a confirming refresh runs
 * once nothing is busy.
 */
package com.pelrazo.app.billing

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import me.jessyan.autosize.internal.CancelAdapt
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors

/**
 * Implements CancelAdapt, which tells the AutoSize library to skip its density adaptation for this
 * activity.
 */
class PurchaseActivity : Activity(), CancelAdapt {
    
    private lateinit var repository: SubscriptionRepository
    /**
     * A single thread, so task() work and the token revoke in logout() run strictly one after
     * another; shutdownNow() in onDestroy stops accepting work and interrupts the running job.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler for deferred refreshes, retry polls and finish checks; all of its posts
     * are removed on logout, on destroy and at the start of a purchase.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Receives onPause and onResume so isResumed() can be asked later; purchase() takes a token
     * from begin(), and the checkout opens only if consume(token) accepts it.
     */
    private val launchPolicy = ForegroundPurchasePolicy()
    
    /**
     * True while a task() job is in flight; entry points and buttons check it so only one request
     * runs at a time.
     */
    private var busy = false
    /**
     * Local cancellation counter, separate from the repository's accountGeneration; task()
     * captures it and discards any result that finishes after it has changed.
     */
    private var generation = 0
    private var selectedSku = "pelrazo_monthly"
    private var catalog: PurchaseCatalog? = null
    /**
     * Status text for render(); the loading placeholders are hidden there, and failure(),
     * refresh() and logout() overwrite it.
     */
    private var message = "正在读取订阅信息…"
    /**
     * Number of delayed re-polls refresh() may still schedule while the entitlement reports a
     * pending order; payment returns set it to 2, which allows the immediate check plus at most
     * two follow-ups 11 seconds apart.
     */
    private var retryCount = 0
    /**
     * Set by the renew button to show plans while access is still active; cleared by a paid order
     * or by logout.
     */
    private var renewing = false
    /**
     * True from the checkout launch until a return is detected; it disables the main and account
     * buttons in the meantime.
     */
    private var externalWechat = false
    /**
     * Marks that the activity was paused after the checkout launched, so the next onResume treats
     * the return as a payment callback.
     */
    private var leftForWechat = false
    /**
     * Set when the main button opens PhoneLoginActivity; the next successful refresh() consumes it
     * and then either finishes or starts the purchase.
     */
    private var continueAfterLogin = false
    /**
     * Order status from the latest refresh; render() shows a note for "pending", "refunded" and
     * "closed".
     */
    private var lastOrderStatus: String? = null
    private var selectedPayment = "wechat"
    /**
     * Records a payment return that arrived while busy; onResume runs the confirming refresh once
     * nothing is in flight.
     */
    private var callbackPending = false
    /**
     * Repository account generation last seen here; a different value on resume means the account
     * changed while this screen was hidden.
     */
    private var observedAccountGeneration = -1L
    /**
     * Together with the two launch fields below, ties a checkout result to the account and
     * checkout that were current at launch; refresh() consumes it once.
     */
    private var completedCheckout = false
    private var launchedCheckoutGeneration = -1L
    private var launchedCheckoutId = ""
    
    private lateinit var screen: BillingUi.Screen
    private lateinit var content: LinearLayout
    private lateinit var accountAction: Button
    
    companion object {
        /**
         * Intent action marking a return from the external payment flow, checked in onCreate and
         * onNewIntent.
         */
        const val ACTION_PAYMENT_RETURN = "com.bytequay.pelrazo.PAYMENT_RETURN"
        const val EXTRA_RENEW = "renew_membership"
        const val EXTRA_VISUAL_ID = "visual_id"
        /**
         * Request code used to recognise the CheckoutActivity result in onActivityResult.
         */
        private const val REQUEST_CHECKOUT = 7201
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // FLAG_SECURE blocks screenshots and display of this window on non-secure screens.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.statusBarColor = Color.rgb(10, 18, 25)
        window.navigationBarColor = Color.rgb(10, 18, 25)
        
        repository = SubscriptionRepository.get(this)
        // Baseline for the account-change check in onResume.
        observedAccountGeneration = repository.snapshot().accountGeneration
        
        // A restored SKU is accepted only if it is one of PurchasePolicy.SKUS; otherwise the
        // monthly default stays.
        selectedSku = savedInstanceState?.getString("selected_sku")
            ?.takeIf { it in PurchasePolicy.SKUS } ?: selectedSku
        // Saved state wins over the launch extra, so a recreated activity keeps the renew mode the
        // user chose rather than the one it was opened with.
        renewing = if (savedInstanceState != null) {
            savedInstanceState.getBoolean("renewing")
        } else {
            intent.getBooleanExtra(EXTRA_RENEW, false)
        }
        selectedPayment = savedInstanceState?.getString("selected_payment")
            ?.takeIf { PurchasePolicy.provider(it) } ?: selectedPayment
        
        // A stored pending order overrides any restored choice, so the order is continued with its
        // own SKU.
        stored()?.pending?.let { pending ->
            selectedSku = pending.sku
        }
        
        if (!repository.isConfigured) {
            message = "会员暂未开放，请稍后再来。"
        }
        
        screen = BillingUi.screen(this, "视觉会员") { finish() }
        content = screen.body
        accountAction = BillingUi.textButton(this, "账户") {
            showAccountMenu()
        }
        screen.actions.addView(accountAction, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        
        // First render happens before the catalog arrives; loadCatalog then sets busy and renders
        // again with a spinner.
        render()
        if (repository.isConfigured) {
            loadCatalog()
        }
        
        // Only recorded here; the confirming refresh runs from onResume, and only if the catalog
        // task started above is no longer busy.
        callbackPending = intent?.action == ACTION_PAYMENT_RETURN
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads such as visualName see the new extras.
        setIntent(intent)
        if (intent.action == ACTION_PAYMENT_RETURN) {
            externalWechat = false
            leftForWechat = false
            callbackPending = true
            // When idle the callback is handled at once; otherwise callbackPending leaves it for a
            // later onResume.
            if (!busy) {
                callbackPending = false
                // Allows two delayed re-polls if the order is still pending after this refresh.
                retryCount = 2
                refresh("正在确认付款结果…")
            }
        }
    }
    
    /**
     * Handles the CheckoutActivity result. Whatever the result code, the return is queued as a
     * callback, because the server, not the result code, decides whether the payment succeeded.
     */
    @Deprecated("Legacy activity result callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHECKOUT) {
            externalWechat = false
            leftForWechat = false
            callbackPending = true
            // Only a checkout launched for the current account counts as completed.
            completedCheckout = resultCode == RESULT_OK &&
                repository.snapshot().accountGeneration == launchedCheckoutGeneration &&
                stored()?.checkout?.id == launchedCheckoutId
        }
    }
    
    override fun onPause() {
        launchPolicy.onPause()
        // A pause after the checkout launch is taken as leaving for payment, and onResume later
        // turns it into a callback.
        if (externalWechat) {
            leftForWechat = true
        }
        super.onPause()
    }
    
    override fun onResume() {
        super.onResume()
        launchPolicy.onResume()
        // Detects an account change made while this screen was hidden, such as a login in
        // PhoneLoginActivity.
        if (::repository.isInitialized && !busy) {
            val snapshot = repository.snapshot()
            if (snapshot.accountGeneration != observedAccountGeneration) {
                observedAccountGeneration = snapshot.accountGeneration
                if (stored() == null) {
                    message = "请重新登录。"
                } else {
                    message = "已登录，正在刷新视觉 VIP。"
                    // Posted so the refresh runs after this onResume finishes, and it is skipped
                    // if another task has started by then.
                    handler.post {
                        if (!busy) {
                            refresh(message)
                        }
                    }
                }
            }
            render()
        }
        // Both flags must be set, meaning the checkout launched and the activity has since been
        // paused, so coming back counts as a payment callback even without a result or a return
        // intent.
        if (leftForWechat && externalWechat) {
            externalWechat = false
            leftForWechat = false
            callbackPending = true
        }
        // Also reached after onActivityResult, which runs before onResume; retryCount 2 gives the
        // server up to two more checks 11 seconds apart.
        if (callbackPending && !busy && repository.isConfigured) {
            callbackPending = false
            retryCount = 2
            refresh("正在确认付款结果…")
        }
    }
    
    /**
     * Only the SKU, the renew mode and the payment choice survive recreation; checkout tracking
     * and retry state start fresh.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("selected_sku", selectedSku)
        outState.putBoolean("renewing", renewing)
        outState.putString("selected_payment", selectedPayment)
        super.onSaveInstanceState(outState)
    }
    
    override fun onDestroy() {
        // Bumping generation makes any task result still queued for the UI thread return without
        // touching views.
        generation++
        handler.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        super.onDestroy()
    }
    
    private fun stored() = repository.storedState()
    
    /**
     * Read from the current intent on every access, so setIntent in onNewIntent changes it; it is
     * null when BillingUi.visualName gives no name.
     */
    private val visualName get() = BillingUi.visualName(intent?.getStringExtra(EXTRA_VISUAL_ID))
    
    /**
     * Offers only sign-out, only for a signed-in session, and not while a task or external
     * checkout is running.
     */
    private fun showAccountMenu() {
        if (busy || externalWechat) return
        val stored = stored() ?: return
        val session = stored.session
        BillingUi.showActions(
            this, "账户", session.phoneMasked,
            listOf(BillingUi.Action("退出登录", true) { logout() })
        )
    }
    
    /**
     * Rebuilds the body and footer from scratch on every call, so every state change shows up only
     * through here; the scroll offset is saved first and restored after layout.
     */
    private fun render() {
        // Guards calls that arrive before onCreate has built the screen.
        if (!::screen.isInitialized) return
        val previousScroll = screen.scroll.scrollY
        content.removeAllViews()
        screen.footer.removeAllViews()
        
        val accessSnapshot = repository.snapshot()
        val session = stored()?.session
        val verifiedAccess = accessSnapshot.hasVerifiedAccess
        val pending = stored()?.pending
        // A pending order forces its SKU and provider, so the plan cards and button always reflect
        // the order being continued.
        pending?.let {
            selectedSku = it.sku
            selectedPayment = it.provider
        }
        // True while an active membership is shown without a renewal or pending order in progress.
        val retainingVerifiedAccess = verifiedAccess && !renewing && pending == null
        val visualName = visualName
        accountAction.visibility = if (session == null) View.GONE else View.VISIBLE
        accountAction.isEnabled = !busy && !externalWechat
        
        content.addView(BillingUi.text(this, "PELRAZO", 11f, BillingUi.MUTED, true).also {
            it.letterSpacing = 0.12f
        })
        BillingUi.space(content, 16)
        
        // A verified member outside renew mode gets the member title; otherwise a visual named in
        // the launch intent is offered, else the general tagline.
        val title = when {
            verifiedAccess && retainingVerifiedAccess -> "你的视觉会员"
            visualName != null -> "解锁$visualName"
            else -> "让音乐拥有你的风格"
        }
        content.addView(BillingUi.text(this, title, 28f, BillingUi.TEXT, true))
        BillingUi.space(content, 10)
        val subtitle = if (verifiedAccess && retainingVerifiedAccess) {
            "高级视觉，随心切换。"
        } else {
            "全部高级预设与沉浸动效，自由切换。"
        }
        content.addView(BillingUi.text(this, subtitle, 14f, BillingUi.MUTED, false))
        BillingUi.space(content, 26)
        
        // The membership card shows whenever access is verified, including during renewal;
        // displayTime falls back to a placeholder for a missing or unparseable expiry.
        if (verifiedAccess) {
            val status = BillingUi.card(this, 20)
            status.addView(BillingUi.text(this, "已开通", 12f, BillingUi.ACCENT, true))
            BillingUi.space(status, 10)
            status.addView(BillingUi.text(this, "视觉会员", 22f, BillingUi.TEXT, true))
            BillingUi.space(status, 8)
            status.addView(BillingUi.text(
                this,
                "有效期至 ${accessSnapshot.entitlement?.expiresAt.displayTime()}",
                13f,
                BillingUi.MUTED,
                false
            ))
            content.addView(status, BillingUi.params(this, bottomMargin = 20))
        }
        
        val currentCatalog = catalog
        // Keeps only the "wechat" entries of the catalog providers; with no catalog the list is
        // empty.
        val providers = currentCatalog?.providers.orEmpty().filter { it == "wechat" }
        // Without a pending order, a choice not in the list is replaced by "wechat" or the first
        // entry, and becomes an empty string when the list is empty.
        if (selectedPayment !in providers && pending == null) {
            selectedPayment = if ("wechat" in providers) "wechat" else providers.firstOrNull().orEmpty()
        }
        // A reconnect is offered when the catalog is missing and nothing is busy, unless the
        // screen is only showing a retained membership, which needs no catalog.
        val canRequestCatalog = repository.isConfigured && currentCatalog == null && !busy &&
            (!verifiedAccess || !retainingVerifiedAccess)
        
        // Plans appear only outside the retained-membership view; while the first catalog load is
        // running, a spinner takes their place.
        if (!retainingVerifiedAccess && currentCatalog != null && currentCatalog.products.isNotEmpty()) {
            content.addView(
                BillingUi.text(this, if (verifiedAccess) "续费时长" else "选择时长", 13f, BillingUi.MUTED, false),
                BillingUi.params(this, bottomMargin = 10)
            )
            val plans = LinearLayout(this).also { it.orientation = LinearLayout.HORIZONTAL }
            // Products outside PurchasePolicy.SKUS are skipped; cards share the width equally, and
            // each one after the first gets a 12dp left gap.
            currentCatalog.products
                .filter { it.sku in PurchasePolicy.SKUS }
                .forEachIndexed { index, product ->
                    plans.addView(plan(product), LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                    ).also { if (index > 0) it.leftMargin = BillingUi.dp(this, 12) })
                }
            content.addView(plans)
            BillingUi.space(content, 20)
            content.addView(BillingUi.card(this, 18).also { comparison ->
                comparison.addView(BillingUi.text(this, "高级视觉预设", 15f, BillingUi.TEXT, true))
                BillingUi.space(comparison, 6)
                comparison.addView(BillingUi.text(this, "七款动效与三款高级视觉，均可先预览", 13f, BillingUi.MUTED, false))
                BillingUi.space(comparison, 16)
                comparison.addView(BillingUi.text(this, "随时预览，自由切换", 15f, BillingUi.TEXT, true))
                BillingUi.space(comparison, 6)
                comparison.addView(BillingUi.text(this, "先试喜欢的，再设为日常", 13f, BillingUi.MUTED, false))
            })
        } else if (currentCatalog == null && repository.isConfigured && busy) {
            content.addView(ProgressBar(this).also {
                it.indeterminateTintList = ColorStateList.valueOf(BillingUi.ACCENT)
            }, LinearLayout.LayoutParams(BillingUi.dp(this, 24), BillingUi.dp(this, 24)).also {
                it.gravity = Gravity.CENTER_HORIZONTAL
                it.topMargin = BillingUi.dp(this, 24)
                it.bottomMargin = BillingUi.dp(this, 24)
            })
        }
        
        if (!retainingVerifiedAccess && providers.size > 1 && pending == null) {
            content.addView(
                BillingUi.textButton(this, "支付方式：微信", BillingUi.ACCENT) {
                    if (busy) return@textButton
                    BillingUi.showActions(this, "支付方式", "", providers.map { provider ->
                        BillingUi.Action("微信${if (provider == selectedPayment) " · 当前使用" else ""}") {
                            selectedPayment = provider
                            render()
                        }
                    })
                },
                BillingUi.params(this, topMargin = 12)
            )
        }
        
        // Order notes come first; the pending note has a different text for a renewing member,
        // whose existing access remains usable.
        if (pending != null || lastOrderStatus == "pending") {
            status(
                if (verifiedAccess) "本次续费尚未完成，你已有的会员仍可使用。" else "有一笔待完成订单，可继续原订单付款。",
                warning = false
            )
        } else if (lastOrderStatus == "refunded") {
            status("本次订单已退款，会员有效期已更新。", warning = false)
        } else if (lastOrderStatus == "closed") {
            status("上次订单已关闭，可以重新选择。", warning = false)
        }
        
        // At most one warning is shown, in this priority: network, storage, missing catalog, then
        // the free-form message.
        if (accessSnapshot.status == SubscriptionStatus.NETWORK_UNAVAILABLE) {
            status("暂时没有连上网络，请稍后重试。", warning = true)
        } else if (accessSnapshot.status == SubscriptionStatus.STORAGE_UNAVAILABLE) {
            status("登录信息暂时无法读取，请重试。", warning = true)
        } else if (canRequestCatalog) {
            status("方案暂时未加载，请重新连接。", warning = true)
        } else if (message.isNotBlank() &&
            message !in setOf("正在读取订阅信息…", "", "已登录，正在刷新视觉 VIP。") && !busy
        ) {
            // Tinted as a warning when the text contains one of three failure keywords, which
            // several failure() and logout() messages include.
            status(message, message.contains("无法") || message.contains("失败") || message.contains("失效"))
        }
        
        // Entering renew mode clears the old order note and message, and the re-render then shows
        // the plans.
        if (verifiedAccess && retainingVerifiedAccess) {
            content.addView(
                BillingUi.textButton(this, "续费会员", BillingUi.ACCENT) {
                    renewing = true
                    lastOrderStatus = null
                    message = ""
                    render()
                },
                BillingUi.params(this, topMargin = 14)
            )
        }
        
        if (!verifiedAccess || !retainingVerifiedAccess) {
            content.addView(
                BillingUi.text(this, "基础听歌免费 · 不含第三方音乐平台会员", 12f, BillingUi.MUTED, false),
                BillingUi.params(this, topMargin = 22)
            )
        }
        
        // Can be null, for example when loadCatalog set selectedSku to an empty string for an
        // empty catalog.
        val selectedProduct = currentCatalog?.products?.firstOrNull { it.sku == selectedSku }
        // A checkout target is looked up only for a configured catalog that contains the selected
        // product and a "wechat" provider of kind "wechat_h5"; a null result disables the pay
        // button.
        val checkoutUrl = if (currentCatalog != null && currentCatalog.configured && selectedProduct != null &&
            selectedPayment in currentCatalog.providers && selectedPayment == "wechat" &&
            currentCatalog.providerKinds["wechat"] == "wechat_h5"
        ) repository.checkoutNavigation() else null
        
        // A verified outcome means the server confirmed either no membership or an active one that
        // hasVerifiedAccess agrees with.
        val verifiedOutcome = accessSnapshot.status == SubscriptionStatus.VERIFIED_INACTIVE ||
            (accessSnapshot.status == SubscriptionStatus.VERIFIED_ACTIVE && verifiedAccess)
        // Signed in but the membership state is not yet verified.
        val canRefresh = session != null && !verifiedOutcome &&
            accessSnapshot.status != SubscriptionStatus.SIGNED_OUT
        val canLeaveRetained = verifiedAccess && retainingVerifiedAccess
        
        // The first matching case wins, so busy outranks everything and the pay labels appear only
        // when every earlier case is clear; for example, a signed-in, verified-inactive user with
        // no pending order and a product of amountMinor 1800 sees the plain pay label ending in
        // ¥18.
        val buttonLabel = when {
            busy -> "正在连接…"
            canLeaveRetained -> visualName?.let { "使用$it" } ?: "返回播放器"
            canRequestCatalog -> "重新连接"
            !repository.isConfigured || currentCatalog?.configured == false -> "暂未开放"
            accessSnapshot.status == SubscriptionStatus.STORAGE_UNAVAILABLE -> "重新读取登录信息"
            canRefresh -> "重新连接"
            checkoutUrl == null -> "暂未开放"
            session == null -> "登录并继续"
            pending != null -> {
                val price = selectedProduct?.let { money(it) }.orEmpty()
                "继续付款 · ¥$price"
            }
            verifiedAccess -> {
                val price = selectedProduct?.let { money(it) }.orEmpty()
                "微信续费 · ¥$price"
            }
            else -> {
                val price = selectedProduct?.let { money(it) }.orEmpty()
                "微信支付 · ¥$price"
            }
        }
        
        // A storage failure is answered with logout(), which clears the unreadable state; the
        // branches follow the same order as the label cases.
        val button = BillingUi.button(this, buttonLabel) {
            when {
                canLeaveRetained -> finish()
                canRequestCatalog -> loadCatalog()
                accessSnapshot.status == SubscriptionStatus.STORAGE_UNAVAILABLE -> logout()
                canRefresh -> refresh("")
                // Sets continueAfterLogin so that the refresh after returning from login can carry
                // on to purchase.
                session == null -> {
                    continueAfterLogin = true
                    startActivity(
                        Intent(this, PhoneLoginActivity::class.java)
                    )
                }
                else -> purchase(selectedPayment)
            }
        }
        // The button is enabled only when one of its actions can do something, and it is always
        // disabled during a task or an external checkout.
        button.isEnabled = !busy && !externalWechat && (
            canLeaveRetained || canRequestCatalog || canRefresh ||
                accessSnapshot.status == SubscriptionStatus.STORAGE_UNAVAILABLE ||
                checkoutUrl != null
        )
        screen.footer.addView(button, BillingUi.params(this, height = 52))
        
        // Restored in a post because the new children are laid out only after this pass.
        screen.scroll.post {
            if (!isFinishing && !isDestroyed) {
                screen.scroll.scrollTo(0, previousScroll)
            }
        }
    }
    
    /**
     * Builds one selectable plan card whose look, enabled state and accessibility info all come
     * from selectedSku and from whether a pending order exists.
     */
    private fun plan(product: SubscriptionProduct): View {
        val selected = selectedSku == product.sku
        // Any period other than "month" gets the yearly labels.
        val title = if (product.period == "month") "月度会员" else "年度会员"
        val card = BillingUi.card(this, 16).also {
            it.background = BillingUi.shape(this, if (selected) BillingUi.RAISED else BillingUi.CARD, if (selected) BillingUi.ACCENT else BillingUi.BORDER, 20)
            it.addView(LinearLayout(this).also { row ->
                row.gravity = Gravity.CENTER_VERTICAL
                row.addView(BillingUi.text(this, title, 14f, if (selected) BillingUi.ACCENT else BillingUi.TEXT, true),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                row.addView(BillingUi.text(this, if (selected) "已选" else "", 10f, BillingUi.ACCENT, true))
            })
            BillingUi.space(it, 18)
            it.addView(LinearLayout(this).also { row ->
                row.gravity = Gravity.BOTTOM
                row.addView(BillingUi.text(this, "¥", 17f, BillingUi.TEXT, true), LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).also {
                    it.bottomMargin = BillingUi.dp(this, 4)
                    it.rightMargin = BillingUi.dp(this, 3)
                })
                row.addView(BillingUi.text(this, money(product), 32f, BillingUi.TEXT, true))
            })
            BillingUi.space(it, 10)
            it.addView(BillingUi.text(
                this, if (product.period == "month") "一个月的视觉自由" else "全年自由切换", 12f, BillingUi.MUTED, false
            ))
            it.minimumHeight = BillingUi.dp(this, 140)
            // Cards are locked while busy or while a pending order fixes the SKU; the selected
            // card stays fully opaque even when locked.
            it.isEnabled = !busy && repository.storedState()?.pending == null
            it.alpha = if (it.isEnabled || selected) 1f else 0.6f
            it.isClickable = it.isEnabled
            it.isFocusable = true
            it.isSelected = selected
            it.contentDescription = "$title，${money(product)}元，${if (selected) "已选择" else "未选择"}"
            // Children cannot take focus, so screen readers treat the card as a single checkable
            // radio-button item.
            it.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            it.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: android.view.accessibility.AccessibilityNodeInfo
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.className = android.widget.RadioButton::class.java.name
                    info.isChecked = selected
                    info.isCheckable = true
                }
            }
            it.setOnClickListener {
                // Checked again at click time because state may have changed since this card was
                // built.
                if (!busy && repository.storedState()?.pending == null) {
                    selectedSku = product.sku
                    render()
                    screen.footer.announceForAccessibility("已选择$title")
                }
            }
        }
        return card
    }
    
    /**
     * Adds a polite live-region line so screen readers announce it; blank text adds nothing.
     */
    private fun status(value: String, warning: Boolean) {
        if (value.isBlank()) return
        content.addView(
            BillingUi.text(this, value, 13f, if (warning) BillingUi.ERROR else BillingUi.MUTED, false).also {
                it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
            },
            BillingUi.params(this, topMargin = 16)
        )
    }
    
    /**
     * Converts minor units to a plain decimal without trailing zeros: 1800 becomes "18", and 1850
     * becomes "18.5".
     */
    private fun money(product: SubscriptionProduct): String =
        BigDecimal(product.amountMinor).movePointLeft(2).stripTrailingZeros().toPlainString()
    
    /**
     * Formats an ISO-8601 instant as year.month.day in the device time zone; null returns the
     * placeholder early, and a parse failure yields the same placeholder.
     */
    private fun String?.displayTime(): String {
        return runCatching {
            DateTimeFormatter.ofPattern("yyyy.MM.dd")
                .withZone(ZoneId.systemDefault())
                .format(Instant.parse(this ?: return "待确认"))
        }.getOrDefault("待确认")
    }
    
    /**
     * Runs work on the worker thread, then applies success or failure on the UI thread and
     * re-renders. Calls made while busy, finishing or destroyed are dropped silently, so callers
     * cannot rely on the work running; busy is set and rendered before submission so the busy
     * state shows at once.
     */
    private fun <T> task(work: () -> T, success: (T) -> Unit) {
        if (busy || isFinishing || isDestroyed) return
        busy = true
        render()
        // The captured value lets the UI callback detect a logout, session expiry or destroy that
        // happened while the work ran.
        val token = generation
        worker.execute {
            val result = runCatching(work)
            runOnUiThread {
                // Results started before a logout, session expiry or destroy are dropped.
                if (isFinishing || isDestroyed || token != generation) return@runOnUiThread
                // busy is cleared before the handlers run, so a posted follow-up from success or
                // failure can start a new task.
                busy = false
                result.fold(success, ::failure)
                // Skipped when a handler finished the activity.
                if (!isFinishing && !isDestroyed) render()
            }
        }
    }
    
    /**
     * Maps an error to the message render() shows; only PurchaseApiException codes get specific
     * text, and anything unknown falls back to a generic retry message.
     */
    private fun failure(error: Throwable) {
        message = when (error) {
            is SubscriptionStorageException -> "登录信息暂时无法读取，请重新登录。"
            is StaleSubscriptionResponse -> "账号已变化，请重试。"
            is PurchaseApiException -> when (error.code) {
                "RATE_LIMITED" -> "操作较频繁，请稍后重试。"
                "PAYMENTS_NOT_CONFIGURED" -> "会员暂未开放，请稍后再来。"
                "ORDER_PENDING" -> {
                    // Posted so the order lookup runs after the current callback and its render,
                    // and it is skipped if another task has begun.
                    handler.post {
                        if (!busy) refresh("正在查询未完成订单…")
                    }
                    "正在查找你未完成的订单…"
                }
                "CHECKOUT_EXPIRED" -> "付款页面已失效，请重新打开，原订单会保留。"
                "CHECKOUT_NOT_ALLOWED" -> "付款页面暂时无法打开，请稍后重试。"
                "PAYMENT_LAUNCH_CANCELLED" -> "订单已保留。请返回页面后点击继续支付。"
                "SESSION_EXPIRED" -> {
                    // Bumping generation drops any result still in flight for the expired session.
                    generation++
                    "登录已失效，请重新登录。"
                }
                "INVALID_ENTITLEMENT_RESPONSE" -> "会员状态暂时无法确认，请重试。"
                else -> "暂时无法连接，请重试；已付订单会保留。"
            }
            else -> "暂时无法连接，请重试；已付订单会保留。"
        }
    }
    
    /**
     * Fetches the catalog through task(). On success it keeps selectedSku if offered, otherwise
     * takes the first product's SKU or an empty string, then chains a membership refresh when an
     * account is stored.
     */
    private fun loadCatalog() {
        if (!repository.isConfigured) return
        task({ repository.catalog() }) {
            catalog = it
            if (it.products.none { product -> product.sku == selectedSku }) {
                selectedSku = it.products.firstOrNull()?.sku.orEmpty()
            }
            message = if (it.configured) "" else "会员暂未开放，请稍后再来。"
            if (stored() != null) {
                // Posted so the refresh starts after this result has been rendered.
                handler.post { refresh("正在刷新会员信息…") }
            }
        }
    }
    
    private fun logout() {
        // Invalidates any running task and removes posted refreshes, retry polls and finish checks
        // before local state is reset.
        generation++
        handler.removeCallbacksAndMessages(null)
        continueAfterLogin = false
        renewing = false
        lastOrderStatus = null
        completedCheckout = false
        busy = false
        externalWechat = false
        leftForWechat = false
        // signOut hands back a token to revoke, or null when there is nothing to revoke.
        val token = repository.signOut()
        callbackPending = false
        retryCount = 0
        // If storage is still unavailable after signOut, the message says the sign-out did not
        // complete.
        message = if (repository.snapshot().status == SubscriptionStatus.STORAGE_UNAVAILABLE)
            "退出未完成，请重试。" else "已退出登录。"
        render()
        if (token != null) {
            // Revocation runs on the worker thread with errors ignored; the local sign-out has
            // already taken effect.
            worker.execute { runCatching { repository.revoke(token) } }
        }
    }
    
    /**
     * Does nothing without configuration or a stored account; otherwise shows the reason as the
     * busy message and refreshes through task().
     */
    private fun refresh(reason: String) {
        if (!repository.isConfigured || stored() == null) return
        message = reason
        task({ repository.refresh() }) { refreshResult ->
            val entitlement = refreshResult.snapshot.entitlement
            val resultOrderStatus = refreshResult.orderStatus
            lastOrderStatus = resultOrderStatus
            // A message is kept only when verification has expired without access and no order
            // note will be shown.
            message = if (resultOrderStatus == "pending" ||
                resultOrderStatus == "refunded" ||
                resultOrderStatus == "closed" ||
                refreshResult.snapshot.hasVerifiedAccess ||
                refreshResult.snapshot.status != SubscriptionStatus.VERIFICATION_EXPIRED
            ) {
                ""
            } else {
                "请重新连接，确认你的会员状态。"
            }
            // A paid order ends renew mode, so the retained-membership view returns.
            if (refreshResult.orderStatus == "paid") {
                renewing = false
            }
            // Consumes the checkout flag once; the activity can finish only for a paid order with
            // verified access when a visual was requested.
            if (completedCheckout) {
                completedCheckout = false
                val operationGeneration = launchedCheckoutGeneration
                val checkoutId = launchedCheckoutId
                if (refreshResult.orderStatus == "paid" &&
                    refreshResult.snapshot.hasVerifiedAccess && visualName != null
                ) {
                    // Re-checked inside the post because a logout, account switch or another
                    // checkout may happen in between; the account generation and checkout id must
                    // still match the launch.
                    handler.post {
                        val currentSnapshot = repository.snapshot()
                        if (!busy && !isFinishing && launchPolicy.isResumed() &&
                            stored()?.session != null &&
                            currentSnapshot.accountGeneration == operationGeneration &&
                            currentSnapshot.status == SubscriptionStatus.VERIFIED_ACTIVE &&
                            currentSnapshot.hasVerifiedAccess &&
                            stored()?.checkout?.id == checkoutId
                        ) {
                            finish()
                        }
                    }
                }
            }
            // Captures the account and choices now and acts only if they are unchanged when the
            // post runs: an active member who asked for a visual leaves, an inactive one goes
            // straight to purchase, and other statuses stay on this screen.
            if (continueAfterLogin) {
                continueAfterLogin = false
                val generation = refreshResult.snapshot.accountGeneration
                val sku = selectedSku
                val provider = selectedPayment
                handler.post {
                    val currentSnapshot = repository.snapshot()
                    if (!busy && !isFinishing && launchPolicy.isResumed() &&
                        stored()?.session != null &&
                        currentSnapshot.accountGeneration == generation &&
                        selectedSku == sku && selectedPayment == provider
                    ) {
                        if (currentSnapshot.status == SubscriptionStatus.VERIFIED_ACTIVE &&
                            currentSnapshot.hasVerifiedAccess && visualName != null
                        ) {
                            finish()
                        } else if (currentSnapshot.status == SubscriptionStatus.VERIFIED_INACTIVE) {
                            purchase(provider)
                        }
                    }
                }
            }
            // Re-polls only while the server still reports a pending order; each step uses one
            // retry and waits 11 seconds, and any other outcome resets the count to zero.
            if (retryCount > 0 && entitlement?.pendingOrder != null) {
                retryCount--
                handler.postDelayed({
                    if (!busy && !externalWechat && !isFinishing && launchPolicy.isResumed()) {
                        refresh("正在再次核实订单…")
                    }
                }, 11_000)
            } else {
                retryCount = 0
            }
        }
    }
    
    /**
     * Starts a checkout for the selected product after several gates. A failing gate returns
     * quietly, except an unverified status, which triggers a refresh, and a mismatched pending
     * order, which shows a message.
     */
    private fun purchase(provider: String) {
        if (!repository.isConfigured) return
        val stored = stored() ?: return
        val currentSnapshot = repository.snapshot()
        // Purchasing needs a server-confirmed status: inactive, or active with verified access;
        // anything else is refreshed first.
        if (currentSnapshot.status != SubscriptionStatus.VERIFIED_INACTIVE &&
            (currentSnapshot.status != SubscriptionStatus.VERIFIED_ACTIVE ||
                !currentSnapshot.hasVerifiedAccess)
        ) {
            refresh("正在确认会员状态…")
            return
        }
        val product = catalog?.products?.firstOrNull { it.sku == selectedSku } ?: return
        val currentCatalog = catalog ?: return
        if (!PurchasePolicy.purchasable(
                currentCatalog.configured, product.amountMinor, product.currency,
                provider in currentCatalog.providers
            )) return
        // A pending order can be continued only with its own provider and SKU.
        stored.pending?.let { pending ->
            if (pending.provider != provider || pending.sku != product.sku) {
                message = "请先处理原来的未完成订单。"
                render()
                return
            }
        }
        // No purchase starts when begin() returns null; the token is checked again once the
        // checkout is ready.
        val token = launchPolicy.begin() ?: return
        // The account generation at the start goes into createCheckout and is stored with the
        // launch, so later results can be matched to this account.
        val operationGeneration = repository.snapshot().accountGeneration
        // Clears queued refreshes and retry polls so none of them run during the checkout.
        handler.removeCallbacksAndMessages(null)
        if (provider == "wechat") {
            repository.checkoutNavigation() ?: return
            if (catalog?.providerKinds?.get("wechat") != "wechat_h5") return
            task({ repository.createCheckout(product.sku, operationGeneration) }) { checkout ->
                if (!launchPolicy.consume(token)) {
                    // When the token is no longer accepted, the checkout is not opened and the
                    // user is asked to tap again.
                    message = "付款页面已准备，请点击继续。"
                    return@task
                }
                try {
                    // Launch bookkeeping is set before startActivityForResult so that onPause and
                    // onActivityResult can see it.
                    externalWechat = true
                    leftForWechat = false
                    completedCheckout = false
                    launchedCheckoutGeneration = operationGeneration
                    launchedCheckoutId = checkout.id
                    startActivityForResult(
                        Intent(this, CheckoutActivity::class.java)
                            .putExtra(CheckoutActivity.EXTRA_ID, checkout.id)
                            .putExtra(CheckoutActivity.EXTRA_URL, checkout.url)
                            .putExtra(
                                CheckoutActivity.EXTRA_GENERATION,
                                repository.snapshot().accountGeneration
                            ),
                        REQUEST_CHECKOUT
                    )
                    message = ""
                } catch (e: Throwable) {
                    // If the launch throws, externalWechat is reset so the buttons unlock again.
                    externalWechat = false
                    message = "付款页面暂时无法打开，请重试。"
                }
            }
            return
        }
        // Reached for any provider other than "wechat".
        message = "当前仅支持微信支付，请刷新会员方案。"
    }
}
