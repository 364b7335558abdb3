/*
 * Signs in with a phone number and a code sent by SMS. PhoneLoginFormState holds the inputs and
 * decides when a code may be sent or the login submitted; SubscriptionRepository does the network
 * work on one worker thread, and each result is applied on the UI thread unless the screen has
 * gone. A successful login finishes the screen, so the caller's onResume sees the new account.
 */
package com.pelrazo.app.billing

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.Executors
import me.jessyan.autosize.internal.CancelAdapt

class PhoneLoginActivity : Activity(), CancelAdapt {
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val form = PhoneLoginFormState { SystemClock.elapsedRealtime() }
    private val tick = Runnable { render() }
    private lateinit var repository: SubscriptionRepository
    private var capabilities: PhoneAuthCapabilities? = null
    private var attempt: AuthenticationAttempt? = null
    private var destroyed = false
    private lateinit var sendButton: TextView
    private lateinit var loginButton: TextView
    private lateinit var agreement: CheckBox
    private lateinit var links: LinearLayout
    private lateinit var message: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        repository = SubscriptionRepository.get(this)
        val screen = BillingUi.screen(this, "手机号登录") { finish() }
        val body = screen.body
        body.addView(BillingUi.text(this, "登录 Pelrazo 账号", 24f, BillingUi.TEXT, true))
        body.addView(BillingUi.text(this, "未注册的手机号验证后将自动创建账号。", 14f, BillingUi.MUTED),
            BillingUi.params(this, topMargin = 8))
        body.addView(field("手机号", InputType.TYPE_CLASS_PHONE) { form.editPhone(it); render() },
            BillingUi.params(this, 52, topMargin = 24))
        sendButton = BillingUi.button(this, "获取验证码", false) { sendCode() }
            .also { body.addView(it, BillingUi.params(this, topMargin = 12)) }
        body.addView(field("6 位验证码", InputType.TYPE_CLASS_NUMBER) { form.editCode(it); render() },
            BillingUi.params(this, 52, topMargin = 20))
        agreement = CheckBox(this).apply {
            text = "我已阅读并同意用户协议和隐私政策"
            setTextColor(BillingUi.TEXT)
            setOnCheckedChangeListener { _, checked -> form.agree(checked); render() }
        }
        body.addView(agreement, BillingUi.params(this, topMargin = 16))
        links = LinearLayout(this)
        body.addView(links, BillingUi.params(this))
        message = BillingUi.text(this, "", 14f, BillingUi.ERROR)
        body.addView(message, BillingUi.params(this, topMargin = 12))
        loginButton = BillingUi.button(this, "登录") { login() }
        screen.footer.addView(loginButton, BillingUi.params(this, 52))
        loadCapabilities()
    }

    override fun onDestroy() {
        destroyed = true
        attempt?.cancel()
        form.destroy()
        handler.removeCallbacksAndMessages(null)
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun field(hint: String, type: Int, changed: (String) -> Unit) = EditText(this).apply {
        this.hint = hint
        inputType = type
        setSingleLine()
        setTextColor(BillingUi.TEXT)
        setHintTextColor(BillingUi.MUTED)
        background = BillingUi.shape(this@PhoneLoginActivity, BillingUi.CARD, BillingUi.BORDER, 12)
        setPadding(BillingUi.dp(context, 14), 0, BillingUi.dp(context, 14), 0)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = changed(s?.toString().orEmpty())
        })
    }

    /** Runs work on the worker and applies the result on the UI thread while the screen lives. */
    private fun <T> task(work: () -> T, done: (Result<T>) -> Unit) {
        worker.execute {
            val result = runCatching(work)
            runOnUiThread {
                if (destroyed || isFinishing) return@runOnUiThread
                form.finishRequest()
                done(result)
                render()
            }
        }
    }

    private fun loadCapabilities() {
        if (!form.begin(PhoneLoginFormState.Operation.CONNECTING)) return
        render()
        task({ repository.phoneAuthCapabilities() }) { result ->
            result.onSuccess {
                capabilities = it
                form.service(it.available, it.agreementVersion)
                if (!it.available) message.text = "手机号登录暂未开放，请稍后再试。"
                showLinks(it)
            }.onFailure(::failure)
        }
    }

    private fun showLinks(value: PhoneAuthCapabilities) {
        links.removeAllViews()
        listOf("用户协议" to value.termsUrl, "隐私政策" to value.privacyUrl).forEach { (label, url) ->
            if (!PhoneAuthPolicy.legalUrl(url)) return@forEach
            links.addView(BillingUi.textButton(this, label, BillingUi.ACCENT) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: ActivityNotFoundException) {
                    message.text = "未找到可打开链接的浏览器。"
                }
            })
        }
    }

    private fun sendCode() {
        val phone = form.normalizedPhone ?: return
        val validity = capabilities?.sms?.expiresInSeconds ?: return
        if (!form.begin(PhoneLoginFormState.Operation.SENDING)) return
        message.text = ""
        val startedAt = SystemClock.elapsedRealtime()
        render()
        task({ repository.phoneLoginCode(phone, PhoneAuthPolicy.AGREEMENT_VERSION) }) { result ->
            result.onSuccess {
                if (!form.receivedChallenge(it, validity, phone, PhoneAuthPolicy.AGREEMENT_VERSION, startedAt)) {
                    message.text = "验证码已失效，请重新获取。"
                } else {
                    message.text = "验证码已发送至 ${it.phoneMasked ?: phone}"
                }
            }.onFailure(::failure)
        }
    }

    private fun login() {
        val phone = form.normalizedPhone ?: return
        val challenge = form.currentChallenge ?: return
        val code = form.code
        if (!form.begin(PhoneLoginFormState.Operation.VERIFYING)) return
        message.text = ""
        val current = AuthenticationAttempt().also { attempt = it }
        render()
        task({
            repository.authenticatePhone(phone, challenge.id, code, form.agreementVersion, form.agreed, current)
        }) { result ->
            result.onSuccess { finish() }.onFailure { failure(it, verification = true) }
        }
    }

    private fun failure(error: Throwable, verification: Boolean = false) {
        val api = error as? PurchaseApiException
        api?.retryAfterSeconds?.let { form.retryAfter(it, verification) }
        message.text = when {
            error is SubscriptionStorageException -> "登录信息暂时无法保存，请稍后重试。"
            error is StaleSubscriptionResponse -> "账号已变化，请重试。"
            api == null -> "暂时无法连接，请重试。"
            else -> when (api.code) {
                "RATE_LIMITED" -> "操作较频繁，请${api.retryAfterSeconds?.let { " $it 秒后" } ?: "稍后"}重试。"
                "INVALID_PHONE" -> PHONE_HINT
                "INVALID_CODE" -> "验证码不正确，请重新输入。"
                "CHALLENGE_EXPIRED" -> { form.invalidateChallenge(); "验证码已失效，请重新获取。" }
                "AGREEMENT_REQUIRED" -> {
                    form.requireAgreementAgain(); agreement.isChecked = false
                    handler.post { loadCapabilities() }
                    "协议已更新，请重新阅读并同意。"
                }
                "AUTH_NOT_CONFIGURED", "PAYMENTS_NOT_CONFIGURED" -> "手机号登录暂未开放，请稍后再试。"
                else -> "暂时无法连接，请重试。"
            }
        }
    }

    /** Enables the buttons from the form and shows the resend countdown, ticking each second. */
    private fun render() {
        if (destroyed) return
        val remaining = form.remainingSeconds
        sendButton.text = if (remaining > 0) "重新发送（${remaining}s）" else "获取验证码"
        sendButton.isEnabled = form.canSend
        loginButton.isEnabled = form.canLogin
        val hint = when {
            form.phone.isNotBlank() && form.normalizedPhone == null -> PHONE_HINT
            form.canSubmitLogin && !form.agreed -> AGREEMENT_HINT
            else -> null
        }
        if (hint != null) message.text = hint else if (message.text.toString() in setOf(PHONE_HINT, AGREEMENT_HINT)) message.text = ""
        loginButton.text = if (form.operation == PhoneLoginFormState.Operation.VERIFYING) "正在登录…" else "登录"
        handler.removeCallbacks(tick)
        if (remaining > 0 || form.loginRetrySeconds > 0) handler.postDelayed(tick, 1_000L)
    }

    private companion object {
        const val PHONE_HINT = "请输入正确的中国大陆手机号。"
        const val AGREEMENT_HINT = "请先阅读并同意用户协议和隐私政策。"
    }
}
