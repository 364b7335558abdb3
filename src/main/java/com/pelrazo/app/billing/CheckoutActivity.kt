/*
 * Shows a payment checkout page in a restricted WebView that is bound to one checkout id and one
 * account generation, and returns RESULT_OK only after the repository confirms payment. onCreate
 * sets up the WebView and then runs a background task that loads the catalog and may create a new
 * checkout. When that task finishes, it installs the navigation policy and loads the first URL.
 * Every navigation and every intercepted request is checked against that policy and
 * belongsToCurrentAccount. Completion URLs and returns from the external app lead to confirmation
 * or refresh calls through a task runner that handles one job at a time. Lifecycle callbacks
 * maintain hostResumed, epoch and the queued or polling state, so late results are dropped after
 * pause or destroy.
 */
package com.pelrazo.app.billing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.util.concurrent.Executors

class CheckoutActivity : Activity() {
    private lateinit var repository: SubscriptionRepository
    private var browser: WebView? = null
    private lateinit var status: TextView
    /**
     * A single worker thread, combined with the busy flag, keeps at most one repository call in
     * flight.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Stays null until the first task in onCreate succeeds. While it is null, every intercepted
     * request is blocked and every navigation falls into the rejecting branch.
     */
    @Volatile private var navigation: CheckoutNavigationPolicy? = null
    /**
     * The launch policy reads elapsedRealtime as its clock. It records a touch on each
     * ACTION_DOWN, and consume() decides whether the external app may be opened.
     */
    private val launch = CheckoutLaunchPolicy { SystemClock.elapsedRealtime() }
    @Volatile private var checkoutId = ""
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView worker thread, not on the main
     * thread.
     */
    @Volatile private var hostResumed = false
    private var initialUrl = ""
    @Volatile private var accountGeneration = -1L
    private var busy = false
    /**
     * onDestroy increments this value, so a task that captured the old value drops its result.
     */
    private var epoch = 0
    /**
     * Set when the external app is started. onPause turns it into leftForExternal, and the next
     * onResume begins a burst of polls.
     */
    private var externalOpened = false
    private var leftForExternal = false
    private var mainFrameFailed = false
    private var queuedRefresh = false
    /**
     * Counts the delayed refreshes still allowed. Returning from the external app sets it to 3, so
     * up to three extra polls run, spaced 2000 ms apart.
     */
    private var returnPolls = 0
    private val returnHandler = Handler(Looper.getMainLooper())

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // FLAG_SECURE blocks screenshots and capture of the payment screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        repository = SubscriptionRepository.get(this)
        checkoutId = intent?.getStringExtra(EXTRA_ID).orEmpty()
        initialUrl = intent?.getStringExtra(EXTRA_URL).orEmpty()
        accountGeneration = intent?.getLongExtra(EXTRA_GENERATION, -1L) ?: -1L
        val screen = BillingUi.screen(this, "确认订单") { finish() }
        // The scroll and footer are removed so the WebView can take all the space left below the
        // status line.
        screen.root.removeView(screen.scroll)
        screen.root.removeView(screen.footer)
        screen.actions.addView(BillingUi.textButton(this, "帮助") { showHelp() }, LinearLayout.LayoutParams(BillingUi.dp(this, 44), ViewGroup.LayoutParams.MATCH_PARENT))
        status = BillingUi.text(this, "正在载入收银台…", 12f, BillingUi.MUTED).apply { setPadding(BillingUi.dp(this@CheckoutActivity, 22), BillingUi.dp(this@CheckoutActivity, 6), BillingUi.dp(this@CheckoutActivity, 22), BillingUi.dp(this@CheckoutActivity, 8)) }
        screen.root.addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val web = WebView(this).apply { setBackgroundColor(BillingUi.BG) }
        browser = web
        // A height of 0 with weight 1 makes the WebView fill the remaining height.
        screen.root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // JavaScript is enabled; storage, file and content access, mixed content, popups, caching
        // and saved form data are all turned off.
        with(web.settings) {
            @Suppress("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_NO_CACHE
            @Suppress("DEPRECATION") saveFormData = false
            safeBrowsingEnabled = true
            mediaPlaybackRequiresUserGesture = true
            userAgentString = "$userAgentString PelrazoCheckout/1"
        }
        // Saving view state is disabled, so a recreated activity does not restore the page and
        // instead goes through the restore path in the onCreate task.
        web.isSaveEnabled = false
        web.isSaveFromParentEnabled = false
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        web.webChromeClient = WebChromeClient()
        web.setDownloadListener { _, _, _, _, _ -> showStatus("收银台不支持下载文件。") }
        // Returning false still lets the WebView handle the touch; only ACTION_DOWN is recorded as
        // a user gesture.
        web.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) launch.touched()
            false
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the load, so subframe navigations never happen.
                if (!request.isForMainFrame) return true
                return handleNavigation(request.url.toString())
            }
            @Deprecated("Legacy WebView callback")
            override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean = handleNavigation(url)

            // Only requests accepted by the navigation policy reach the network;
            // starting a payment additionally requires the activity to be in the foreground.
            override fun shouldInterceptRequest(
                v: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // For example, a POST to /pay/start while paused is blocked whatever the policy
                // says. Any other request still needs requestAllowed to return true, and a null
                // policy counts as not allowed.
                val allowed =
                    belongsToCurrentAccount() &&
                        (
                            request.method != "POST" ||
                                request.url.path != "/pay/start" ||
                                hostResumed
                        ) &&
                        navigation?.requestAllowed(
                            request.url.toString(),
                            request.method,
                            request.isForMainFrame,
                        ) == true
                if (!allowed) {
                    // Records blocked requests with 1 or 0 to show whether the activity was in the
                    // foreground.
                    BillingNetworkDiagnostics.record(
                        request.url.path.orEmpty(),
                        "blocked",
                        if (hostResumed) 1 else 0,
                    )
                }
                // Returning null lets the WebView fetch the request normally.
                if (allowed) return null
                // A blocked request gets an empty 403 response marked no-store, so it is not
                // cached.
                return WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    403,
                    "Blocked",
                    mapOf("Cache-Control" to "no-store"),
                    ByteArrayInputStream(ByteArray(0)),
                )
            }

            override fun onPageStarted(v: WebView, url: String?, favicon: Bitmap?) {
                // The flag is reset for each page, so a previous failure does not stop
                // onPageFinished from clearing the status.
                mainFrameFailed = false
            }

            override fun onReceivedSslError(v: WebView, h: SslErrorHandler, e: SslError) {
                mainFrameFailed = true
                // Every SSL error cancels the load; it is never allowed to proceed.
                h.cancel()
                showStatus("安全连接未通过验证。可返回重试，或查看右上角帮助。")
            }
            override fun onReceivedError(
                v: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                BillingNetworkDiagnostics.record(
                    request.url.path.orEmpty(),
                    "web_error",
                    error.errorCode,
                )
                // Errors on subresources are only recorded; only a main-frame failure changes the
                // status.
                if (request.isForMainFrame) {
                    mainFrameFailed = true
                    showStatus("收银台暂时无法打开。可返回重试，或查看右上角帮助。")
                }
            }
            override fun onReceivedHttpError(
                v: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse,
            ) {
                BillingNetworkDiagnostics.record(
                    request.url.path.orEmpty(),
                    "web_http",
                    response.statusCode,
                )
                if (request.isForMainFrame) {
                    mainFrameFailed = true
                    showStatus("收银台暂时不可用。原订单会保留，请稍后重试。")
                }
            }

            override fun onPageFinished(v: WebView, url: String?) {
                // The status clears only after a main-frame load with no error, on the checkout's
                // own page, while the account still matches.
                if (!mainFrameFailed &&
                    navigation?.destination(url.orEmpty()) == CheckoutDestination.OWN_PAGE &&
                    belongsToCurrentAccount()
                ) {
                    showStatus("")
                }
            }
        }
        // Returning here leaves the WebView blank with no policy installed, so nothing can load.
        if (!belongsToCurrentAccount() || !CheckoutNavigationPolicy.validCheckoutId(checkoutId)) {
            showStatus("账号状态已变化，请返回重新打开收银台。")
            return
        }
        // This runs on the worker thread. A fresh launch with a URL returns null and keeps the id
        // and URL it was given. Otherwise a new checkout is created from the SKU stored for the
        // saved checkout.
        task({
            repository.catalog()
            // Throwing here sends the task to its error branch instead of loading a page for an
            // account that has changed.
            if (!belongsToCurrentAccount()) throw StaleSubscriptionResponse()
            // A fresh launch uses the URL it was given; a restored one opens a new checkout.
            if (state == null && initialUrl.isNotBlank()) return@task null
            val saved = repository.storedState()?.checkout ?: throw PurchaseApiException("CHECKOUT_EXPIRED")
            repository.createCheckout(saved.sku, accountGeneration)
        }) { created ->
            created?.let {
                // The new id is written back into the intent, so a later recreation sees the
                // current checkout.
                checkoutId = it.id
                initialUrl = it.url
                intent.putExtra(EXTRA_ID, checkoutId)
            }
            // The policy is installed only if it accepts initialUrl and the account still matches.
            val ready = repository.checkoutNavigation()
            if (ready != null && ready.initialUrl(initialUrl) && belongsToCurrentAccount()) {
                navigation = ready
                web.loadUrl(initialUrl)
                // Clearing the URL from both the field and the intent means a recreated activity
                // creates a new checkout instead of reusing this URL.
                initialUrl = ""
                intent.removeExtra(EXTRA_URL)
                // The onResume that ran before this point skipped its refresh because navigation
                // was still null, so the refresh is done here.
                if (hostResumed) refreshResult()
            } else {
                showStatus("无法打开此收银台，请返回重试。")
            }
        }
    }

    /**
     * A blank value hides the status line completely.
     */
    private fun showStatus(value: String) {
        status.text = value
        status.visibility = if (value.isBlank()) View.GONE else View.VISIBLE
    }

    /**
     * Both conditions must hold: the generation is unchanged and the repository still owns this
     * checkout id.
     */
    private fun belongsToCurrentAccount(): Boolean =
        repository.snapshot().accountGeneration == accountGeneration &&
            repository.ownsCheckout(checkoutId)

    override fun onResume() {
        super.onResume()
        hostResumed = true
        launch.onResume()
        // When the account has changed, the page is torn down and no refresh is attempted.
        if (::repository.isInitialized && !belongsToCurrentAccount()) {
            invalidateCheckoutView()
            if (::status.isInitialized) showStatus("账号状态已变化，请返回重新打开。")
            return
        }
        // After a trip to the external app, polling starts with three follow-up attempts.
        if (leftForExternal) {
            leftForExternal = false
            externalOpened = false
            returnPolls = 3
            refreshResult()
        }
        else if (navigation != null) refreshResult()
    }

    override fun onPause() {
        hostResumed = false
        // Pausing drops any queued completion and any pending polls. An external launch in
        // progress is remembered as leftForExternal for onResume.
        queuedCompletion = null
        returnPolls = 0
        returnHandler.removeCallbacksAndMessages(null)
        launch.onPause()
        if (externalOpened) leftForExternal = true
        super.onPause()
    }

    override fun onDestroy() {
        // Bumping the epoch makes the UI callbacks of in-flight tasks drop their results.
        // shutdownNow also interrupts the worker.
        epoch += 1
        queuedCompletion = null
        returnHandler.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        browser?.stopLoading()
        browser?.removeAllViews()
        browser?.destroy()
        browser = null
        initialUrl = ""
        super.onDestroy()
    }

    /**
     * Clearing navigation blocks every later request. Disabling JavaScript and loading about:blank
     * stops the current page from doing anything more.
     */
    private fun invalidateCheckoutView() {
        navigation = null
        queuedCompletion = null
        browser?.apply {
            stopLoading()
            settings.javaScriptEnabled = false
            loadUrl("about:blank")
        }
    }

    /**
     * Returning true keeps the navigation out of the WebView; returning false lets it load.
     */
    private fun handleNavigation(url: String): Boolean {
        // The view is torn down only when the account changed. A merely paused activity just
        // refuses the navigation.
        if (!hostResumed || !belongsToCurrentAccount()) {
            if (!belongsToCurrentAccount()) invalidateCheckoutView()
            showStatus("账号或页面状态已变化，请返回重新打开。")
            return true
        }
        // A completion URL is accepted only if it names this checkout and the page currently shown
        // is the checkout's own page.
        val completion = CheckoutCompletionPolicy.parse(url, navigation)
        if (completion != null) {
            if (
                completion.checkoutId != checkoutId ||
                navigation?.destination(browser?.url.orEmpty()) != CheckoutDestination.OWN_PAGE
            ) {
                showStatus("请返回当前订单重新查询。")
                return true
            }
            finishAfterVerification(completion)
            return true
        }
        return when (navigation?.destination(url)) {
            // Only the checkout's own pages and the WECHAT_GATEWAY destination load inside the
            // WebView.
            CheckoutDestination.OWN_PAGE,
            CheckoutDestination.WECHAT_GATEWAY,
            -> false
            CheckoutDestination.WECHAT_APP -> {
                // The app may only be opened from the checkout itself, once per user gesture.
                val source = navigation?.destination(browser?.url.orEmpty())
                // The app opens only when the current page is the own page or the gateway, and
                // consume() accepts the user gesture.
                if (source in setOf(CheckoutDestination.OWN_PAGE, CheckoutDestination.WECHAT_GATEWAY) &&
                    launch.consume()
                ) {
                    try {
                        // CATEGORY_BROWSABLE plus setPackage limit the intent to that single
                        // package.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
                            .setPackage("com.tencent.mm")
                        // If no activity handles the intent, externalOpened stays false, so no
                        // return polling happens.
                        if (intent.resolveActivity(packageManager) == null) {
                            showStatus("未找到微信，请先安装微信后重试。")
                            return true
                        }
                        externalOpened = true
                        startActivity(intent)
                        showStatus("返回后将核对这笔订单。")
                    } catch (_: Throwable) {
                        externalOpened = false
                        showStatus("微信暂时无法打开，请重试或查询原订单。")
                    }
                } else {
                    showStatus("请在收银台点击微信支付后继续。")
                }
                true
            }
            else -> {
                showStatus("无法打开此链接，请返回当前订单。")
                true
            }
        }
    }

    /**
     * Holds at most one completion; a newer one overwrites an older one while a task is busy.
     */
    private var queuedCompletion: CheckoutCompletion? = null

    private fun finishAfterVerification(completion: CheckoutCompletion) {
        if (!hostResumed || !belongsToCurrentAccount() || completion.checkoutId != checkoutId) return
        // The task runner replays the queued completion once the current job finishes.
        if (busy) {
            queuedCompletion = completion
            return
        }
        showStatus("正在确认这笔订单…")
        task({
            repository.confirmCheckoutPaid(
                completion.checkoutId,
                completion.orderId,
                accountGeneration,
            )
        }) { paid ->
            if (!hostResumed || !belongsToCurrentAccount()) return@task
            if (paid) {
                setResult(RESULT_OK)
                finish()
            } else {
                showStatus("这笔订单尚未确认支付，请在收银台查询结果。")
            }
        }
    }

    // Runs one job at a time off the main thread; results are dropped once the activity is gone.
    private fun <T> task(work: () -> T, done: (T) -> Unit) {
        // While busy, the call is dropped; callers that must not lose work queue themselves before
        // calling.
        if (busy || isFinishing || isDestroyed) return
        busy = true; val current = epoch
        worker.execute {
            val result = runCatching(work)
            runOnUiThread {
                if (isFinishing || isDestroyed || current != epoch) return@runOnUiThread
                // busy is cleared before done runs, so done and the queued follow-ups below can
                // start the next task.
                busy = false
                // Only the listed PurchaseApiException codes get specific messages; any other
                // error gets the generic retry text.
                result.fold(done) { error ->
                    showStatus(
                        when ((error as? PurchaseApiException)?.code) {
                            "SESSION_EXPIRED" -> "登录已过期，请返回重新登录。"
                            "CHECKOUT_EXPIRED" -> "收银台已过期，请返回重新打开；原订单会保留。"
                            "CHECKOUT_RESULT_MISMATCH" -> "订单信息需要重新核实，请返回原订单重试。"
                            else -> "暂时无法确认。可以稍后重试，或直接返回；请勿重复付款。"
                        },
                    )
                }
                // Queued work waits while paused. A queued completion runs first, and a pending
                // refresh stays queued until that completion's task ends.
                if (isFinishing || !hostResumed) return@runOnUiThread
                queuedCompletion?.let {
                    queuedCompletion = null
                    finishAfterVerification(it)
                    return@runOnUiThread
                }
                if (queuedRefresh) {
                    queuedRefresh = false
                    refreshResult()
                }
            }
        }
    }

    private fun refreshResult() {
        if (!belongsToCurrentAccount()) {
            showStatus("账号状态已变化，请返回视觉 VIP 页面。")
            return
        }
        // The refresh is deferred, not dropped. The task runner runs it after the current job if
        // the activity is resumed.
        if (busy) {
            queuedRefresh = true
            return
        }
        // canAutoReturn decides whether to finish; otherwise the status shows the order state, and
        // an unknown state clears it.
        task({ repository.refresh() }) { result ->
            if (CheckoutCompletionPolicy.canAutoReturn(
                    result,
                    checkoutId,
                    accountGeneration,
                    hostResumed,
                    belongsToCurrentAccount(),
                )
            ) {
                setResult(RESULT_OK)
                finish()
            } else {
                showStatus(
                    when (result.orderStatus) {
                        "paid" -> "这笔订单已确认支付，可以返回查看会员状态。"
                        "pending" -> "订单待确认。若已付款，请在收银台查询结果。"
                        "closed" -> "原订单已关闭，可以返回重新选择方案。"
                        "refunded" -> "订单已退款，请返回查看当前会员状态。"
                        else -> ""
                    },
                )
                // Polling continues only while the order is still pending. For example, with
                // returnPolls at 3 there are at most three more refreshes, 2000 ms apart.
                if (
                    result.orderStatus == "pending" &&
                    returnPolls > 0 &&
                    hostResumed &&
                    belongsToCurrentAccount()
                ) {
                    returnPolls -= 1
                    // The delayed refresh checks again before running; onPause and onDestroy
                    // remove it if it has not run yet.
                    returnHandler.postDelayed({
                        if (hostResumed && belongsToCurrentAccount() && !isFinishing) {
                            refreshResult()
                        }
                    }, 2000)
                }
            }
        }
    }
    /**
     * The help sheet's only action starts the same refresh as the return polling.
     */
    private fun showHelp() = BillingUi.showActions(
        this,
        "支付帮助",
        "已付款请查询原订单，避免重复支付。",
        listOf(BillingUi.Action("查询原订单") { refreshResult() }),
    )

    /**
     * The intent keys for the checkout. The URL extra is removed after the first load, and the id
     * extra is overwritten when a new checkout is created.
     */
    companion object {
        const val EXTRA_ID = "checkout_id"
        const val EXTRA_URL = "checkout_url"
        const val EXTRA_GENERATION = "checkout_account_generation"
    }
}
