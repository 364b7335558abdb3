/*
 * Tests PurchaseActivity opened for the "aurora" visual. The controller is lazy, so sign-in
 * through StandIns happens before the screen starts. showing() matches by prefix because labels
 * carry prices. awaitCheckout finds the CheckoutActivity intent among the activities started for a
 * result. Results come back through receiveResult, payment-return intents and lifecycle calls, and
 * the tests check what the screen shows and the repository state.
 */
package com.pelrazo.app.billing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.pelrazo.app.StandIns
import com.pelrazo.app.first
import com.pelrazo.app.root
import com.pelrazo.app.texts
import com.pelrazo.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {
    @get:Rule val standIns = StandIns()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Lazy, so the activity reads whatever session the test has already set up.
     */
    private val controller by lazy {
        Robolectric.buildActivity(PurchaseActivity::class.java,
            Intent(context, PurchaseActivity::class.java).putExtra(PurchaseActivity.EXTRA_VISUAL_ID, "aurora")).setup()
    }
    private val activity: Activity get() = controller.get()
    /**
     * A prefix match: "微信支付" also matches a label such as "微信支付 · ¥12".
     */
    private fun showing(text: String) = activity.root().texts().any { it.startsWith(text) }

    /** Pays from the plans: the checkout this starts for a result, as PurchaseActivity hands it over. */
    private fun startCheckout(): Intent {
        waitUntil { showing("微信支付 · ¥12") }
        activity.root().first<Button>("微信支付").performClick()
        return awaitCheckout()
    }

    /**
     * Each poll drains the started-for-result queue until it returns null, keeping the first
     * intent aimed at CheckoutActivity. Other intents drained in that poll are discarded.
     */
    private fun awaitCheckout(): Intent {
        var found: Intent? = null
        waitUntil {
            found = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent }
                .firstOrNull { it.component?.className == CheckoutActivity::class.java.name }
            found != null
        }
        return found!!
    }

    @Test
    fun signedOutLoginCarriesOnToTheCheckout() {
        waitUntil { showing("登录并继续") }
        assertTrue(activity.root().texts().containsAll(listOf("解锁极光星河", "月度会员", "年度会员", "12", "98")))
        activity.root().first<Button>("登录并继续").performClick()
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val repository = standIns.signIn(context)
        // Pause and resume after the sign-in let the screen notice the new session and go on to
        // the checkout without another click.
        controller.pause().resume()
        val checkout = awaitCheckout()
        assertEquals(repository.storedState()!!.checkout!!.id, checkout.getStringExtra(CheckoutActivity.EXTRA_ID))
        assertTrue(repository.checkoutNavigation()!!.initialUrl(checkout.getStringExtra(CheckoutActivity.EXTRA_URL)!!))
        // The -1 default makes the check fail if the generation extra is missing.
        assertEquals(repository.snapshot().accountGeneration, checkout.getLongExtra(CheckoutActivity.EXTRA_GENERATION, -1))
    }

    @Test
    fun checkoutResultRunsTheConfirmingRefresh() {
        val repository = standIns.signIn(context)
        val checkout = startCheckout()
        assertTrue(showing("正在连接…").not())
        standIns.pay(repository.storedState()!!.checkout!!.orderId)
        // The result is delivered between pause and resume, matching Android's rule that
        // onActivityResult runs before onResume.
        controller.pause()
        shadowOf(activity).receiveResult(checkout, Activity.RESULT_OK, Intent())
        controller.resume()
        waitUntil { showing("你的视觉会员") }
        assertEquals(SubscriptionStatus.VERIFIED_ACTIVE, repository.snapshot().status)
    }

    @Test
    fun paymentReturnIntentRefreshesAndUnpaidStaysPending() {
        standIns.signIn(context)
        startCheckout()
        // Coming back without a result shows the pending-order notice.
        controller.pause().resume()
        waitUntil { showing("有一笔待完成订单") }
        // A payment-return intent makes the screen refresh. The order is still unpaid, so it
        // offers to continue the payment and keeps the notice.
        controller.newIntent(Intent(PurchaseActivity.ACTION_PAYMENT_RETURN))
        waitUntil { showing("继续付款 · ¥12") }
        assertTrue(showing("有一笔待完成订单"))
    }

    @Test
    fun accountMenuSignsOutAndRevokesTheSession() {
        standIns.signIn(context)
        waitUntil { showing("微信支付") }
        activity.root().first<Button>("账户").performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.first<Button>("退出登录").performClick()
        waitUntil { showing("已退出登录。") && standIns.payments.sessions.isEmpty() }
        assertNull(SubscriptionRepository.get(context).storedState())
        assertTrue(showing("登录并继续"))
    }

    @Test
    fun resultsArrivingAfterDestroyAreDropped() {
        standIns.signIn(context)
        waitUntil { showing("微信支付") }
        controller.newIntent(Intent(PurchaseActivity.ACTION_PAYMENT_RETURN))
        assertTrue(showing("正在连接…"))
        // The activity is destroyed while still connecting. The sleep gives background work time
        // to finish, and idling the main looper runs anything it posted. The text must still read
        // connecting, so results that arrive after destroy are dropped.
        controller.pause().stop().destroy()
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(showing("正在连接…"))
    }
}
