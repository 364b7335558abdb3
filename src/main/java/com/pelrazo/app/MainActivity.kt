/*
 * The launcher: installs the crash handler, lists the app's screens and runs the automatic update
 * check each time it comes to the front.
 */
package com.pelrazo.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pelrazo.app.analytics.AnalyticsConsent
import com.pelrazo.app.billing.BillingUi
import com.pelrazo.app.billing.MemberAccountActivity
import com.pelrazo.app.billing.PurchaseActivity
import com.pelrazo.app.crash.CrashHandler
import com.pelrazo.app.update.PaidUpdateActivity

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashHandler.install(this)
        val body = BillingUi.screen(this, "Pelrazo") { finish() }.body
        fun entry(label: String, open: () -> Unit) =
            body.addView(BillingUi.button(this, label, false, open), BillingUi.params(this, topMargin = 12))
        entry("视觉会员") { startActivity(Intent(this, PurchaseActivity::class.java)) }
        entry("Pelrazo 账号") { startActivity(Intent(this, MemberAccountActivity::class.java)) }
        entry("检查更新") { PaidUpdateActivity.check(this, true, { !isFinishing }) }
        entry("统计与隐私") { AnalyticsConsent.showSettings(this) {} }
    }

    override fun onResume() {
        super.onResume()
        PaidUpdateActivity.check(this, false, { !isFinishing && !isDestroyed })
    }
}
