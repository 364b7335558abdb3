/*
 * Drives CheckoutActivity through Robolectric with the extras the purchase screen passes. open()
 * signs in through StandIns, loads the catalog, refreshes, creates a monthly checkout, and starts
 * the activity with the checkout id, URL and an account generation. It then returns the controller
 * and the one WebView found in the view tree. Each test waits for the page load to settle, then
 * calls the WebView's client directly with Request objects. The checks cover which navigations are
 * overridden, which subresource requests get a 403 answer, which message the screen shows, and
 * when the activity finishes.
 */
package com.pelrazo.app.billing

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.pelrazo.app.StandIns
import com.pelrazo.app.all
import com.pelrazo.app.root
import com.pelrazo.app.texts
import com.pelrazo.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** CheckoutActivity started as PurchaseActivity starts it, with its WebView client driven as the WebView would. */
@RunWith(RobolectricTestRunner::class)
class CheckoutActivityTest {
    /**
     * A JUnit rule, so every test gets its own signIn and pay support set up before the test and
     * torn down after it.
     */
    @get:Rule val standIns = StandIns()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private lateinit var checkout: NativeCheckout
    private lateinit var repository: SubscriptionRepository

    /**
     * Defaults to a main-frame GET with a user gesture and no redirect, so a test only varies the
     * URL, the method and the frame. hasGesture() is always true here, yet the payment-app link
     * below is still refused, so a gesture on the request alone does not unlock it.
     */
    private class Request(url: String, private val method: String = "GET", private val main: Boolean = true) : WebResourceRequest {
        private val uri = Uri.parse(url)
        override fun getUrl() = uri
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * generation falls back to the repository's current accountGeneration. Any other value, such
     * as 99 in checkoutOfAnotherAccountIsRefused, makes the extras describe an account state the
     * activity will not accept. setup() runs the activity through create, start and resume.
     * single() fails the test if the tree holds no WebView or more than one.
     */
    private fun open(generation: Long? = null): Pair<org.robolectric.android.controller.ActivityController<CheckoutActivity>, WebView> {
        repository = standIns.signIn(context)
        repository.catalog()
        repository.refresh()
        checkout = repository.createCheckout("pelrazo_monthly")
        val controller = Robolectric.buildActivity(CheckoutActivity::class.java, Intent(context, CheckoutActivity::class.java)
            .putExtra(CheckoutActivity.EXTRA_ID, checkout.id).putExtra(CheckoutActivity.EXTRA_URL, checkout.url)
            .putExtra(CheckoutActivity.EXTRA_GENERATION, generation ?: repository.snapshot().accountGeneration)).setup()
        return controller to controller.get().root().all().filterIsInstance<WebView>().single()
    }

    /**
     * Needs an exact match with one of the texts on screen, not a substring.
     */
    private fun Activity.showing(text: String) = root().texts().contains(text)

    @Test
    fun loadsTheCheckoutAndReportsAnUnpaidCompletion() {
        val (controller, web) = open()
        val activity = controller.get()
        // The client is driven only after the checkout URL has loaded, so the later checks run
        // against a page that is already open.
        waitUntil { shadowOf(web).lastLoadedUrl == checkout.url }
        waitUntil { activity.showing("订单待确认。若已付款，请在收银台查询结果。") }
        val client = shadowOf(web).webViewClient
        // The completion URL carries both ids in its fragment. The order!! assumes createCheckout
        // returned the checkout with its order attached.
        val complete = "${PaymentsStandInOrigin}/pay/complete#checkoutId=${checkout.id}&orderId=${checkout.order!!.id}"
        // The client swallows the completion navigation whether or not the order is paid. Before
        // payment, the activity stays open and shows the unconfirmed-order message instead.
        assertTrue(client.shouldOverrideUrlLoading(web, Request(complete)))
        waitUntil { activity.showing("这笔订单尚未确认支付，请在收银台查询结果。") }
        assertFalse(activity.isFinishing)
        standIns.pay(checkout.order!!.id)
        // The same completion URL, once the order is paid, makes the activity finish with
        // RESULT_OK.
        assertTrue(client.shouldOverrideUrlLoading(web, Request(complete)))
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun navigationsAndRequestsFollowThePolicy() {
        val (controller, web) = open()
        val activity = controller.get()
        waitUntil { shadowOf(web).lastLoadedUrl == checkout.url }
        val client = shadowOf(web).webViewClient
        // A main-frame load within the payments origin, and the listed payment-provider page, stay
        // in the WebView (false).
        assertFalse(client.shouldOverrideUrlLoading(web, Request("$PaymentsStandInOrigin/pay/")))
        assertFalse(client.shouldOverrideUrlLoading(web, Request("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=1")))
        // A main-frame load to any other host is overridden, and the screen explains that the link
        // cannot open.
        assertTrue(client.shouldOverrideUrlLoading(web, Request("https://elsewhere.example/")))
        assertTrue(activity.showing("无法打开此链接，请返回当前订单。"))
        // A subframe navigation is overridden even within the payments origin.
        assertTrue(client.shouldOverrideUrlLoading(web, Request("$PaymentsStandInOrigin/pay/", main = false)))
        // The payment app opens only after a touch on the checkout page.
        assertTrue(client.shouldOverrideUrlLoading(web, Request("weixin://wap/pay?prepayid=1")))
        assertTrue(activity.showing("请在收银台点击微信支付后继续。"))

        // A null answer lets the WebView load the request itself. Only the POST to the start path
        // passes; a GET to the same path, or any request to another host, gets 403.
        assertNull(client.shouldInterceptRequest(web, Request("$PaymentsStandInOrigin/pay/start", "POST", main = false)))
        assertEquals(403, client.shouldInterceptRequest(web, Request("https://elsewhere.example/x.js", main = false))!!.statusCode)
        assertEquals(403, client.shouldInterceptRequest(web, Request("$PaymentsStandInOrigin/pay/start", "GET", main = false))!!.statusCode)
        // After pause, even the POST that passed above is refused, and main-frame loads within the
        // origin are overridden too.
        controller.pause()
        assertEquals(403, client.shouldInterceptRequest(web, Request("$PaymentsStandInOrigin/pay/start", "POST", main = false))!!.statusCode)
        assertTrue(client.shouldOverrideUrlLoading(web, Request("$PaymentsStandInOrigin/pay/")))
    }

    @Test
    fun completionForAnotherCheckoutIsNotConfirmed() {
        val (controller, web) = open()
        waitUntil { shadowOf(web).lastLoadedUrl == checkout.url }
        // The order id is correct and only the checkout id differs, which is enough for the
        // completion to be refused.
        val other = "$PaymentsStandInOrigin/pay/complete#checkoutId=c${"0".repeat(32)}&orderId=${checkout.order!!.id}"
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Request(other)))
        assertTrue(controller.get().showing("请返回当前订单重新查询。"))
    }

    @Test
    fun checkoutOfAnotherAccountIsRefused() {
        // Generation 99 does not match the signed-in account, so the page never loads. Even a
        // request for the checkout URL itself is answered with 403.
        val (controller, web) = open(generation = 99)
        assertTrue(controller.get().showing("账号状态已变化，请返回重新打开。"))
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertEquals(403, shadowOf(web).webViewClient.shouldInterceptRequest(web, Request(checkout.url))!!.statusCode)
    }

    @Test
    fun signOutWhileOpenTearsThePageDown() {
        val (controller, web) = open()
        waitUntil { shadowOf(web).lastLoadedUrl == checkout.url }
        // Signing out changes the account state. The pause and resume that follow make the
        // activity check again, blank the page and show the account-changed message.
        repository.signOut()
        controller.pause().resume()
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        assertTrue(controller.get().showing("账号状态已变化，请返回重新打开。"))
    }

    private companion object {
        /**
         * The origin these tests use to build the completion, start and in-policy page URLs.
         */
        const val PaymentsStandInOrigin = "https://checkout.payments.example"
    }
}
