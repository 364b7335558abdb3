/*
 * Runs SubscriptionRepository against the server state that StandIns keeps. After each step it
 * checks both the repository's snapshot and stored state and the server's sessions, accounts and
 * challenges. The tests cover phone sign-in with the right and wrong code and the resend limit.
 * They also cover checkout and order reuse, confirmation that succeeds only after payment,
 * revocation on the server, account deletion, and the PurchaseStore file on disk.
 */
package com.pelrazo.app.billing

import androidx.test.core.app.ApplicationProvider
import com.pelrazo.app.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SubscriptionRepository as the app builds it, against the payments stand-in. */
@RunWith(RobolectricTestRunner::class)
class PaymentsFlowTest {
    @get:Rule val standIns = StandIns()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Stored masked as "+86 138****8000", as the assertions below expect.
     */
    private val phone = "+8613800138000"

    private fun signIn() = standIns.signIn(context, phone)

    @Test
    fun signsInRefreshesStartsCheckoutAndSignsOut() {
        val repository = SubscriptionRepository.get(context)
        // The catalog can be fetched while signed out; the status stays SIGNED_OUT until signIn
        // runs.
        val catalog = repository.catalog()
        assertEquals(setOf("pelrazo_monthly", "pelrazo_yearly"), catalog.products.map { it.sku }.toSet())
        assertEquals(SubscriptionStatus.SIGNED_OUT, repository.snapshot().status)
        standIns.signIn(context, phone)
        assertEquals("+86 138****8000", repository.storedState()?.session?.phoneMasked)
        assertEquals(SubscriptionStatus.VERIFIED_INACTIVE, repository.refresh().snapshot.status)
        val checkout = repository.createCheckout("pelrazo_monthly")
        assertTrue(repository.checkoutNavigation()!!.initialUrl(checkout.url))
        assertTrue(repository.ownsCheckout(checkout.id))
        val token = repository.storedState()!!.session.token
        // Signing out locally and revoking on the server are two calls: signOut's result is what
        // revoke takes, and only after revoke is the token gone from the server's sessions.
        repository.revoke(repository.signOut()!!)
        assertEquals(SubscriptionStatus.SIGNED_OUT, repository.snapshot().status)
        assertFalse(token in standIns.payments.sessions)
    }

    @Test
    fun wrongCodeIsRefusedAndLeavesTheUserSignedOut() {
        val repository = SubscriptionRepository.get(context)
        val challenge = repository.phoneLoginCode(phone, PhoneAuthPolicy.AGREEMENT_VERSION)
        // The wrong code is the issued code plus one, wrapped to six digits. For example, 123456
        // becomes 123457, and 999999 becomes 1000000 % 1000000 = 0, which is "000000". It always
        // differs from the issued code.
        val wrong = ((standIns.payments.challenges.getValue(challenge.id).code.toInt() + 1) % 1_000_000).toString().padStart(6, '0')
        val error = runCatching {
            repository.authenticatePhone(phone, challenge.id, wrong, PhoneAuthPolicy.AGREEMENT_VERSION, true, AuthenticationAttempt())
        }.exceptionOrNull()
        assertEquals("INVALID_CODE", (error as PurchaseApiException).code)
        assertNull(repository.storedState())
        assertEquals(SubscriptionStatus.SIGNED_OUT, repository.snapshot().status)
        // A second code before the resend interval is refused with the time to wait.
        val limited = runCatching { repository.phoneLoginCode(phone, PhoneAuthPolicy.AGREEMENT_VERSION) }.exceptionOrNull()
        assertEquals("RATE_LIMITED", (limited as PurchaseApiException).code)
        // The time to wait must be positive and at most a minute.
        assertTrue(limited.retryAfterSeconds!! in 1..60)
    }

    @Test
    fun checkoutIsReusedStaysUnpaidAndConfirmsOnlyOncePaid() {
        val repository = signIn()
        repository.catalog()
        repository.refresh()
        val first = repository.createCheckout("pelrazo_yearly")
        val generation = repository.snapshot().accountGeneration
        // A second attempt for the same plan keeps the stored idempotency key and the server's checkout.
        assertEquals(first.id, repository.createCheckout("pelrazo_yearly").id)
        // A different plan while the first order is still pending is refused with ORDER_PENDING
        // rather than replacing it.
        assertEquals("ORDER_PENDING", (runCatching { repository.createCheckout("pelrazo_monthly") }.exceptionOrNull() as PurchaseApiException).code)
        val orderId = first.order!!.id
        val pending = repository.refresh()
        assertEquals("pending", pending.orderStatus)
        assertNull(pending.checkoutCompletion)
        // While unpaid, confirmation returns false and leaves the status unchanged.
        assertFalse(repository.confirmCheckoutPaid(first.id, orderId, generation))
        assertEquals(SubscriptionStatus.VERIFIED_INACTIVE, repository.snapshot().status)

        standIns.pay(orderId)
        // After payment, the same arguments confirm the checkout, and the stored checkout is then
        // marked terminal.
        assertTrue(repository.confirmCheckoutPaid(first.id, orderId, generation))
        val snapshot = repository.snapshot()
        assertEquals(SubscriptionStatus.VERIFIED_ACTIVE, snapshot.status)
        assertTrue(snapshot.hasVerifiedAccess)
        assertTrue(repository.storedState()!!.checkout!!.terminal)
        val refreshed = repository.refresh()
        assertEquals("paid", refreshed.orderStatus)
        assertEquals(CheckoutCompletion(first.id, orderId), refreshed.checkoutCompletion)
        // A terminal checkout is not reused.
        assertTrue(repository.createCheckout("pelrazo_yearly").id != first.id)
    }

    @Test
    fun alipayOrderIsCreatedOnceAndLookedUpOnRefresh() {
        val repository = signIn()
        // The Alipay path goes through createOrder rather than createCheckout. A repeat call
        // returns the same order, and its id is stored as the pending order.
        val created = repository.createOrder("pelrazo_monthly", "alipay")
        assertEquals(created.order.id, repository.createOrder("pelrazo_monthly", "alipay").order.id)
        assertEquals(created.order.id, repository.storedState()!!.pending!!.orderId)
        assertEquals("pending", repository.refresh().orderStatus)
    }

    @Test
    fun deletionRemovesTheAccountAndSignsOut() {
        val repository = signIn()
        val accountId = repository.storedState()!!.session.accountId
        repository.deleteAccount()
        assertFalse(accountId in standIns.payments.accounts)
        assertNull(repository.storedState())
        assertEquals(SubscriptionStatus.SIGNED_OUT, repository.snapshot().status)
    }

    @Test
    fun sessionRevokedOnTheServerSignsOutOnRefresh() {
        val repository = signIn()
        // Clearing the server's sessions ends the token without the app's knowledge. The next
        // refresh then fails with SESSION_EXPIRED, moves the status to SESSION_EXPIRED and clears
        // the stored state.
        standIns.payments.sessions.clear()
        assertEquals("SESSION_EXPIRED", (runCatching { repository.refresh() }.exceptionOrNull() as PurchaseApiException).code)
        assertEquals(SubscriptionStatus.SESSION_EXPIRED, repository.snapshot().status)
        assertNull(repository.storedState())
    }

    @Test
    fun storeKeepsTheSessionEncryptedAndDropsWhatDoesNotReadBack() {
        val repository = signIn()
        repository.catalog()
        repository.createCheckout("pelrazo_monthly")
        val expected = repository.storedState()
        val store = PurchaseStore(context)
        assertEquals(expected, store.read())
        val file = java.io.File(context.noBackupFilesDir, "purchase_session.bin")
        // ISO-8859-1 turns each byte into exactly one character, so the token not appearing in
        // that text shows it is not written to the file as plain text.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains(expected!!.session.token))
        // A session that fails validation reads as nothing.
        store.write(expected.copy(session = expected.session.copy(token = "short")))
        assertNull(store.read())
        // Four arbitrary bytes overwrite the file; read returns null rather than throwing.
        file.writeBytes(byteArrayOf(12, 1, 2, 3))
        assertNull(store.read())
        store.write(expected)
        // clear after a valid write also reads back as null.
        store.clear()
        assertNull(store.read())
    }
}
