/*
 * Exercises MemberAccountActivity through its view tree. Tests read the texts on screen, click
 * buttons found by their label, and confirm actions in sheets through sheet(), which clicks a
 * labelled button in the latest dialog. The activity is built lazily on first use. A test can
 * therefore sign in or pay through StandIns before the screen exists, and the assertions then
 * follow the refresh the screen runs.
 */
package com.pelrazo.app.billing

import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.pelrazo.app.StandIns
import com.pelrazo.app.first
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MemberAccountActivityTest {
    @get:Rule val standIns = StandIns()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Built and resumed on first access, so any sign-in or payment earlier in the test is already
     * in place when the screen starts.
     */
    private val activity by lazy { Robolectric.buildActivity(MemberAccountActivity::class.java).setup().get() }
    private fun showing(text: String) = activity.root().texts().contains(text)
    /**
     * Acts on the most recently shown dialog only, so each call must follow the click that opened
     * that sheet.
     */
    private fun sheet(label: String) = ShadowDialog.getLatestDialog().window!!.decorView.first<Button>(label).performClick()

    @Test
    fun signedOutOffersTheLogin() {
        assertTrue(showing("尚未登录"))
        activity.root().first<Button>("短信登录／注册").performClick()
        assertEquals(PhoneLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun memberSeesTheRefreshedMembershipAndCanRenew() {
        val repository = standIns.signIn(context)
        repository.catalog()
        // The yearly order is paid before the activity is first touched, so the refresh it runs on
        // opening already sees an active membership.
        standIns.pay(repository.createCheckout("pelrazo_yearly").order!!.id)
        assertTrue(showing("+86 138****8000"))
        waitUntil { showing("全部十项专属视觉均可使用，到期手动续费。") }
        activity.root().first<Button>("续费").performClick()
        val renew = shadowOf(activity).nextStartedActivity
        assertEquals(PurchaseActivity::class.java.name, renew.component?.className)
        assertTrue(renew.getBooleanExtra(PurchaseActivity.EXTRA_RENEW, false))
    }

    @Test
    fun signOutThroughItsSheetDropsTheRefreshInFlight() {
        standIns.signIn(context)
        // The stand-in holds the refresh's answer until the user has signed out.
        synchronized(standIns.payments) {
            assertTrue(showing("正在刷新会员信息…"))
            activity.root().first<Button>("退出登录").performClick()
            // The sign-out completes while the held refresh is still waiting, so the screen is
            // signed out before any refresh answer arrives.
            sheet("确认退出")
            assertTrue(showing("尚未登录"))
        }
        // Once the lock is released, the server drops the session. The late refresh answer must
        // not bring back the inactive-member text.
        waitUntil { standIns.payments.sessions.isEmpty() }
        assertTrue(showing("尚未登录"))
        assertFalse(showing("尚未开通视觉会员"))
    }

    @Test
    fun deletionGoesThroughBothSheets() {
        // The account id is kept so the test can check that the account is gone from the server's
        // accounts after deletion.
        val accountId = standIns.signIn(context).storedState()!!.session.accountId
        waitUntil { showing("尚未开通视觉会员") }
        activity.root().first<Button>("账号与安全").performClick()
        // Deletion needs two sheets in turn: the first offers deletion, the second confirms it.
        sheet("注销 Pelrazo 账号")
        sheet("确认注销账号")
        waitUntil { ShadowToast.getTextOfLatestToast() == "账号已注销" }
        assertFalse(accountId in standIns.payments.accounts)
        assertNull(SubscriptionRepository.get(context).storedState())
        assertTrue(showing("尚未登录"))
    }
}
