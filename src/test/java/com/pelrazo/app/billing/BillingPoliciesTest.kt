package com.pelrazo.app.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingPoliciesTest {
    private val ticket = "#ticket=" + "a".repeat(64)
    private val policy = CheckoutNavigationPolicy.create("https://pay.example", "/pay/")!!
    private var clock = 10_000L

    @Test
    fun purchaseRules() {
        assertEquals("https://payments.example", PurchasePolicy.apiBaseUrl("https://payments.example/"))
        listOf("http://payments.example", "https://u@payments.example", "https://payments.example?x=1", " https://payments.example",
            "https://payments.example/a/../b", "https://payments.example/%2e").forEach { assertNull(it, PurchasePolicy.apiBaseUrl(it)) }
        assertTrue(PurchasePolicy.purchasable(true, 1, "CNY", true))
        assertFalse(PurchasePolicy.purchasable(true, 0, "CNY", true))
        assertFalse(PurchasePolicy.purchasable(true, 100, "USD", true))
        assertNull(PurchasePolicy.timestampMs("2026-12-18"))
    }

    @Test
    fun phoneRules() {
        assertEquals("+8613800138000", PhoneOtpPolicy.normalizePhone(" 13800138000 "))
        assertEquals("+8619912345678", PhoneOtpPolicy.normalizePhone("+8619912345678"))
        listOf("12800138000", "138-0013-8000", "1380013800", "+85213800138000").forEach { assertNull(it, PhoneOtpPolicy.normalizePhone(it)) }
        assertFalse(PhoneOtpPolicy.validCode("12345"))
        assertTrue(PhoneOtpPolicy.validMaskedPhone("+86 138****8000"))
        assertFalse(PhoneOtpPolicy.validMaskedPhone("+86 13800138000"))
        assertTrue(PhoneAuthPolicy.legalUrl("https://example.com/terms"))
        assertFalse(PhoneAuthPolicy.legalUrl("http://example.com/terms"))
        assertFalse(PhoneAuthPolicy.legalUrl("https://example.com/terms#x"))
        assertEquals("login:v1:+8613800138000", PhoneAuthPolicy.identity("13800138000", "v1"))
        val sms = SmsAuthCapabilities(true, listOf("+86"), 6, 300, 60)
        val capabilities = PhoneAuthCapabilities(sms, PhoneAuthPolicy.AGREEMENT_VERSION, "https://a.example/t", "https://a.example/p", true)
        assertTrue(capabilities.available)
        assertFalse(capabilities.copy(agreementVersion = "old").available)
        assertFalse(capabilities.copy(sms = sms.copy(countryCodes = listOf("+1"))).available)
        assertFalse(capabilities.copy(autoRegister = false).available)
    }

    @Test
    fun checkoutNavigation() {
        assertNull(CheckoutNavigationPolicy.create("https://pay.example", "/checkout/"))
        assertNull(CheckoutNavigationPolicy.create("https://pay.example/pay/", "/pay/"))
        assertTrue(policy.initialUrl("https://pay.example/pay/$ticket"))
        assertTrue(policy.initialUrl("https://PAY.example:443/pay/$ticket"))
        assertFalse(policy.initialUrl("https://pay.example/pay/"))
        assertFalse(policy.initialUrl("https://pay.example:8443/pay/$ticket"))
        assertEquals(CheckoutDestination.OWN_PAGE, policy.destination("https://pay.example/pay/"))
        assertEquals(CheckoutDestination.WECHAT_GATEWAY, policy.destination("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1"))
        assertEquals(CheckoutDestination.WECHAT_APP, policy.destination("weixin://wap/pay?prepayid=1"))
        assertEquals(CheckoutDestination.BLOCKED, policy.destination("https://evil.example/pay/"))
        assertEquals(CheckoutDestination.BLOCKED, policy.destination("https://pay.example/pay/\\x"))
        assertTrue(policy.requestAllowed("https://pay.example/pay/start", "POST", false))
        assertFalse(policy.requestAllowed("https://pay.example/pay/start", "GET", false))
        assertFalse(policy.requestAllowed("https://pay.example/admin", "GET", false))
        assertFalse(policy.requestAllowed("weixin://wap/pay?prepayid=1", "GET", true))
        assertTrue(policy.requestAllowed("https://wx.tenpay.com/any?x", "GET", false))
        assertFalse(policy.requestAllowed("https://wx.tenpay.com/any", "POST", false))
    }

    @Test
    fun checkoutCompletion() {
        val ids = "checkoutId=c${"0".repeat(32)}&orderId=m${"1".repeat(30)}"
        assertEquals(CheckoutCompletion("c" + "0".repeat(32), "m" + "1".repeat(30)),
            CheckoutCompletionPolicy.parse("https://pay.example/pay/complete#$ids", policy))
        assertNull(CheckoutCompletionPolicy.parse("https://other.example/pay/complete#$ids", policy))
        assertNull(CheckoutCompletionPolicy.parse("https://pay.example/pay/complete#orderId=m${"1".repeat(30)}", policy))
        assertNull(CheckoutCompletionPolicy.parse("https://pay.example/pay/complete#$ids", null))
        val entitlement = ServerEntitlement(true, null, null, "a", "t", null, null)
        val paid = SubscriptionRefresh(SubscriptionSnapshot(SubscriptionStatus.VERIFIED_ACTIVE, "a", true, entitlement, 3), "paid",
            CheckoutCompletion("c" + "0".repeat(32), "m" + "1".repeat(30)))
        assertTrue(CheckoutCompletionPolicy.canAutoReturn(paid, "c" + "0".repeat(32), 3, true, true))
        assertFalse(CheckoutCompletionPolicy.canAutoReturn(paid, "c" + "0".repeat(32), 4, true, true))
        assertFalse(CheckoutCompletionPolicy.canAutoReturn(paid, "c" + "0".repeat(32), 3, false, true))
        assertFalse(CheckoutCompletionPolicy.canAutoReturn(paid.copy(orderStatus = "pending"), "c" + "0".repeat(32), 3, true, true))
    }

    @Test
    fun launchAndForegroundTokens() {
        val launch = CheckoutLaunchPolicy { clock }
        launch.touched()
        assertFalse(launch.consume())
        launch.onResume(); launch.touched()
        clock += 60_000
        assertTrue(launch.consume())
        assertFalse(launch.consume())
        launch.touched(); clock += 60_001
        assertFalse(launch.consume())
        launch.touched(); launch.onPause(); launch.onResume()
        assertFalse(launch.consume())

        val foreground = ForegroundPurchasePolicy()
        assertNull(foreground.begin())
        foreground.onResume()
        val first = foreground.begin()!!
        val second = foreground.begin()!!
        assertFalse(foreground.consume(first))
        assertTrue(foreground.consume(second))
        assertFalse(foreground.consume(second))
        val third = foreground.begin()!!
        foreground.onPause(); foreground.onResume()
        assertFalse(foreground.consume(third))
    }

    @Test
    fun challengeTimers() {
        val state = PhoneChallengeState { clock }
        val challenge = PhoneChallenge("c".repeat(16), "2026-12-18T12:00:00Z", 0, null)
        state.accept(challenge, 300, "login:v:+8613800138000")
        assertEquals(1, state.remainingSeconds())
        assertTrue(state.canVerify())
        state.retryAfter(30)
        assertEquals(30, state.remainingSeconds())
        clock += 300_000
        assertFalse(state.canVerify())
        state.accept(challenge, 300, "login:v:+8613800138000")
        assertFalse(state.invalidateIfIdentityChanged("login:v:+8613800138000"))
        assertTrue(state.invalidateIfIdentityChanged("login:v:+8613900139000"))
        state.accept(challenge, 300)
        clock -= 1
        assertFalse(state.canVerify())
        assertEquals(0, state.remainingSeconds())
    }

    @Test
    fun loginForm() {
        val form = PhoneLoginFormState { clock }
        form.editPhone("13800138000")
        assertFalse(form.canSend)
        assertFalse(form.service(true, "v1"))
        assertTrue(form.canSend)
        assertTrue(form.begin(PhoneLoginFormState.Operation.SENDING))
        assertFalse(form.begin(PhoneLoginFormState.Operation.CONNECTING))
        val challenge = PhoneChallenge("c".repeat(16), "2026-12-18T12:00:00Z", 60, null)
        assertTrue(form.receivedChallenge(challenge, 300, "+8613800138000", "v1", clock))
        form.finishRequest()
        assertFalse(form.canSend)
        assertEquals(60, form.remainingSeconds)
        assertTrue(form.editCode("123456"))
        assertTrue(form.canSubmitLogin)
        assertFalse(form.canLogin)
        form.agree(true)
        assertTrue(form.canLogin)
        form.retryAfter(20, verification = true)
        assertEquals(20, form.loginRetrySeconds)
        assertFalse(form.canLogin)
        clock += 20_000
        assertTrue(form.canLogin)
        // A new agreement version withdraws consent and the challenge.
        assertTrue(form.service(true, "v2"))
        assertFalse(form.agreed)
        assertFalse(form.hasUsableChallenge)
        // Editing the phone drops a challenge sent to another number.
        form.receivedChallenge(challenge, 300, "+8613800138000", "v2", clock)
        assertTrue(form.editPhone("13900139000"))
        // A challenge that outlived its validity while the request ran is not kept.
        form.editPhone("13800138000")
        assertFalse(form.receivedChallenge(challenge, 5, "+8613800138000", "v2", clock - 6_000))
        form.destroy()
        assertFalse(form.begin(PhoneLoginFormState.Operation.CONNECTING))
    }
}
