package com.pelrazo.app

import android.widget.Button
import com.pelrazo.app.billing.MemberAccountActivity
import com.pelrazo.app.billing.PurchaseActivity
import com.pelrazo.app.crash.CrashHandler
import com.pelrazo.app.update.PaidUpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val standIns = StandIns()

    /** The crash handler ends the process; it must not outlive this test in the shared test JVM. */
    @After fun uninstallCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    @Test
    fun startOpensEachScreenAndChecksForUpdates() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertSame(CrashHandler, Thread.getDefaultUncaughtExceptionHandler())
        val app = shadowOf(activity)
        activity.root().first<Button>("视觉会员").performClick()
        assertEquals(PurchaseActivity::class.java.name, app.nextStartedActivity.component?.className)
        activity.root().first<Button>("Pelrazo 账号").performClick()
        assertEquals(MemberAccountActivity::class.java.name, app.nextStartedActivity.component?.className)
        activity.root().first<Button>("检查更新").performClick()
        assertEquals(PaidUpdateActivity::class.java.name, app.nextStartedActivity.component?.className)
        activity.root().first<Button>("统计与隐私").performClick()
        assertEquals(true, ShadowDialog.getLatestDialog()?.isShowing)
        // The automatic check ran on resume and stored its answer: no newer release.
        val prefs = activity.getSharedPreferences("paid-updates-bytequay-pay", 0)
        waitUntil { prefs.getBoolean("last-succeeded", false) }
        assertEquals(0L, prefs.getLong("latest-code", -1L))
    }
}
