/*
 * Helpers shared by the tests: waiting for worker results while running the main looper, finding
 * views, and the stand-in servers with a fresh repository around each test.
 */
package com.pelrazo.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelrazo.app.billing.AuthenticationAttempt
import com.pelrazo.app.billing.PhoneAuthPolicy
import com.pelrazo.app.billing.SubscriptionRepository
import com.pelrazo.stubs.AndroidKeyStoreStandIn
import com.pelrazo.stubs.StandInServer
import java.time.Instant
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
    }
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }

inline fun <reified T : View> View.first(label: String? = null): T =
    all().filterIsInstance<T>().first { label == null || (it as? TextView)?.text.toString().startsWith(label) }

fun Activity.root(): View = window.decorView

/** The stand-in servers and keystore for one test, with the repository singleton reset around it. */
class StandIns : ExternalResource() {
    lateinit var server: StandInServer
    val payments get() = server.payments
    val updates get() = server.updates

    override fun before() {
        resetRepository()
        AndroidKeyStoreStandIn.install()
        server = StandInServer()
    }

    override fun after() {
        server.close()
        AndroidKeyStoreStandIn.remove()
        resetRepository()
    }

    /** Signs in through the repository as the phone sign-in screen does, with the code the stand-in issued. */
    internal fun signIn(context: Context, phone: String = "+8613800138000"): SubscriptionRepository {
        val repository = SubscriptionRepository.get(context)
        val challenge = repository.phoneLoginCode(phone, PhoneAuthPolicy.AGREEMENT_VERSION)
        val code = payments.challenges.getValue(challenge.id).code
        repository.authenticatePhone(phone, challenge.id, code, PhoneAuthPolicy.AGREEMENT_VERSION, true, AuthenticationAttempt())
        return repository
    }

    /** What only a test may do: mark an order paid, as the real payment provider would. */
    fun pay(orderId: String) {
        payments.orders.getValue(orderId).apply { status = "paid"; paidAt = Instant.now() }
    }

    private fun resetRepository() {
        SubscriptionRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
