/*
 * Tests PhoneLoginActivity through its form. requestCode waits for the form, enters a phone
 * number, asks for a code, waits for the sent notice, and reads the issued code back from the
 * server's challenges. The login button is enabled only when a code is entered and the agreement
 * box is ticked. Each test then checks whether the screen finishes and whether the repository
 * holds a session.
 */
package com.pelrazo.app.billing

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.pelrazo.app.StandIns
import com.pelrazo.app.first
import com.pelrazo.app.root
import com.pelrazo.app.all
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

@RunWith(RobolectricTestRunner::class)
class PhoneLoginActivityTest {
    @get:Rule val standIns = StandIns()

    /**
     * The controller is built when the test instance is created, but the activity is set up only
     * on first access through the lazy property.
     */
    private val controller = Robolectric.buildActivity(PhoneLoginActivity::class.java)
    private val activity by lazy { controller.setup().get() }
    /**
     * Fields are taken in tree order: index 0 is the phone number and index 1 is the code.
     */
    private val fields get() = activity.root().all().filterIsInstance<EditText>()
    private val send get() = activity.root().first<Button>("获取验证码")
    private val login get() = activity.root().first<Button>("登录")

    /**
     * The agreement link button is used as the sign that the form has finished rendering.
     */
    private fun ready() = waitUntil { activity.root().all().any { it is Button && it.text == "用户协议" } }

    private fun requestCode(phone: String): String {
        ready()
        fields[0].setText(phone)
        send.performClick()
        waitUntil { activity.root().texts().any { it.startsWith("验证码已发送") } }
        // single() fails the test if the server holds no challenge or more than one.
        return standIns.payments.challenges.values.single().code
    }

    @Test
    fun signsInWithTheIssuedCodeAndFinishes() {
        val code = requestCode("13800138000")
        // After a send, the resend button shows a countdown, so its label carries an "s".
        assertTrue(activity.root().first<Button>("重新发送").text.contains("s"))
        fields[1].setText(code)
        // The right code alone does not enable login while the agreement box is unticked.
        assertFalse(login.isEnabled)
        activity.root().first<CheckBox>().isChecked = true
        assertTrue(login.isEnabled)
        login.performClick()
        waitUntil { activity.isFinishing }
        assertEquals("+86 138****8000", SubscriptionRepository.get(activity).storedState()?.session?.phoneMasked)
    }

    @Test
    fun malformedPhoneCannotRequestACode() {
        ready()
        // Five digits cannot be a mainland number, so the send button stays disabled and no
        // challenge reaches the server.
        fields[0].setText("12345")
        assertFalse(send.isEnabled)
        assertTrue(activity.root().texts().contains("请输入正确的中国大陆手机号。"))
        assertTrue(standIns.payments.challenges.isEmpty())
    }

    @Test
    fun wrongCodeIsRefusedWithAMessage() {
        val code = requestCode("13800138000")
        // The issued code plus one, wrapped to six digits, as in PaymentsFlowTest.
        fields[1].setText(((code.toInt() + 1) % 1_000_000).toString().padStart(6, '0'))
        activity.root().first<CheckBox>().isChecked = true
        login.performClick()
        waitUntil { activity.root().texts().contains("验证码不正确，请重新输入。") }
        assertFalse(activity.isFinishing)
        assertNull(SubscriptionRepository.get(activity).storedState())
    }

    @Test
    fun untickedAgreementKeepsLoginOffWithAMessage() {
        val code = requestCode("13800138000")
        fields[1].setText(code)
        assertFalse(login.isEnabled)
        assertTrue(activity.root().texts().contains("请先阅读并同意用户协议和隐私政策。"))
        login.performClick()
        assertNull(SubscriptionRepository.get(activity).storedState())
    }
}
