package com.pelrazo.app.analytics

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import android.widget.Button
import com.pelrazo.app.all
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsConsentTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val reported = mutableListOf<AnalyticsConsent.Decision>()
    private fun prefs() = activity.getSharedPreferences("umeng_analytics_privacy", Context.MODE_PRIVATE)

    private fun choose(label: String, settings: Boolean = false) {
        val dialog = if (settings) AnalyticsConsent.showSettings(activity) { reported += it } else AnalyticsConsent.show(activity) { reported += it }
        dialog!!.window!!.decorView.all().filterIsInstance<Button>().first { it.text == label }.performClick()
    }

    @Test
    fun choiceIsSavedReportedOnceAndReadBack() {
        assertEquals(AnalyticsConsent.Decision.UNSET, AnalyticsConsent.decision(activity))
        assertTrue(AnalyticsConsent.isEnabled(activity))
        choose("关闭基础统计")
        assertEquals(listOf(AnalyticsConsent.Decision.DECLINED), reported)
        assertEquals(AnalyticsConsent.Decision.DECLINED, AnalyticsConsent.decision(activity))
        assertFalse(AnalyticsConsent.isEnabled(activity))
        choose("启用基础统计", settings = true)
        assertEquals(AnalyticsConsent.Decision.ACCEPTED, reported.last())
        assertTrue(AnalyticsConsent.isEnabled(activity))
    }

    @Test
    fun cancellingReportsTheStoredDecisionOnce() {
        prefs().edit().putInt("notice_version", 1).putString("decision", "DECLINED").commit()
        val dialog = AnalyticsConsent.showSettings(activity) { reported += it }!!
        dialog.cancel()
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AnalyticsConsent.Decision.DECLINED), reported)
    }

    @Test
    fun outdatedNoticeReadsAsUnset() {
        prefs().edit().putInt("notice_version", 0).putString("decision", "DECLINED").commit()
        assertEquals(AnalyticsConsent.Decision.UNSET, AnalyticsConsent.decision(activity))
        assertTrue(AnalyticsConsent.isEnabled(activity))
    }

    @Test
    fun unreadableSettingsStopStatisticsUntilAChoiceIsSaved() {
        val broken = object : ContextWrapper(activity) {
            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences = throw IllegalStateException("locked")
        }
        assertEquals(AnalyticsConsent.Decision.UNSET, AnalyticsConsent.decision(broken))
        assertFalse(AnalyticsConsent.isEnabled(activity))
        choose("启用基础统计")
        assertTrue(AnalyticsConsent.isEnabled(activity))
    }

    @Test
    fun finishingActivityGetsNoDialog() {
        activity.finish()
        assertNull(AnalyticsConsent.show(activity) { reported += it })
        assertTrue(reported.isEmpty())
    }
}
