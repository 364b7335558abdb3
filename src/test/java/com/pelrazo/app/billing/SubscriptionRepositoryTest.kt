/*
 * Checks SubscriptionRepository against a scripted PurchaseApiClient and an in-memory
 * SubscriptionSessionStorage, with time read from the mutable clock field through the lambda given
 * at construction. Each test sets backend.entitlement before it refreshes, so that lambda decides
 * what the entitlement call returns, throws or does meanwhile. The store starts with a saved
 * session, so a configured repository begins in CHECKING and only refresh() moves it to a
 * verified, rejected or failed status. snapshot() is then read again after the clock moves, to see
 * how that result ages.
 */
package com.pelrazo.app.billing

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The repository's rules, with a scripted backend, an in-memory store and a hand-moved clock. */
class SubscriptionRepositoryTest {
    /**
     * Milliseconds the repository reads as its local clock. Tests add or subtract from it to age a
     * verification: after a refresh at 50_000 with a 120 s window, 169_999 still has access and
     * 170_000 does not.
     */
    private var clock = 50_000L
    /**
     * Server time in every entitlement built here; all expiry instants are offsets from it, so
     * each case depends only on those offsets.
     */
    private val serverNow = Instant.parse("2026-12-18T12:00:00Z")
    /**
     * Saved session whose expiry is one day after server time, with a 32-character token and the
     * same "a1" that the entitlement builders use by default, so only an explicit other account
     * mismatches.
     */
    private val session = PurchaseSession("t".repeat(32), serverNow.plusSeconds(86_400).toString(), "a1", "+86 138****8000")

    /**
     * Tests read and overwrite state directly. failWrites makes write throw before the field
     * changes, so a failed save leaves the previous session in place.
     */
    private class MemoryStore(var state: PurchaseStoredState?) : SubscriptionSessionStorage {
        var failWrites = false
        override fun read() = state
        override fun write(state: PurchaseStoredState) { if (failWrites) throw java.io.IOException(); this.state = state }
        override fun clear() { state = null }
    }

    /**
     * Only catalog, entitlement and logout answer; each other call throws through error, so a test
     * that reaches one fails. catalog returns an empty product list.
     */
    private open inner class Backend : PurchaseApiClient {
        /**
         * Swapped per test; the lambda can throw, sign out or start another refresh to script what
         * happens during the network call.
         */
        var entitlement: () -> ServerEntitlement = { inactive() }
        override fun catalog() = PurchaseCatalog(emptyList(), true, setOf("wechat"), mapOf("wechat" to "wechat_h5"), "https://checkout.example", "/pay/")
        override fun create(token: String, pending: PendingPurchase) = error("unused")
        override fun check(token: String, id: String) = error("unused")
        override fun createCheckout(token: String, sku: String, idempotencyKey: String) = error("unused")
        override fun checkCheckout(token: String, id: String) = error("unused")
        override fun entitlement(token: String) = entitlement()
        override fun authCapabilities() = error("unused")
        override fun authCode(phone: String, agreementVersion: String) = error("unused")
        override fun authPhone(phone: String, challengeId: String, code: String, agreementVersion: String) = error("unused")
        override fun logout(token: String) {}
    }

    /**
     * Inactive, with no paid expiry or access window; the account defaults to the session's.
     */
    private fun inactive(accountId: String = "a1") =
        ServerEntitlement(false, null, null, accountId, serverNow.toString(), null, null)

    /**
     * Paid expiry lies paidDays days and the access window accessSeconds seconds after server
     * time. The defaults of 120 s and 30 days pass the checks, while 301 s, 0 s and 0 days are
     * refused below.
     */
    private fun active(accessSeconds: Long = 120, paidDays: Long = 30) = ServerEntitlement(
        true, serverNow.plusSeconds(paidDays * 86_400).toString(), null, "a1", serverNow.toString(),
        serverNow.plusSeconds(accessSeconds).toString(), null,
    )

    private val backend = Backend()
    private val store = MemoryStore(PurchaseStoredState(session))
    /**
     * Each call builds a fresh repository on the shared store and backend, and the clock lambda
     * reads the field at every use. The default https base counts as configured; the http base in
     * the first test does not.
     */
    private fun repository(base: String = "https://payments.example") = SubscriptionRepository(base, store, backend) { clock }

    @Test
    fun unconfiguredRepositoryNeverLoadsASession() {
        val repository = repository("http://payments.example")
        assertFalse(repository.isConfigured)
        assertNull(repository.storedState())
        assertEquals(SubscriptionStatus.UNCONFIGURED, repository.snapshot().status)
        // catalog is refused with PAYMENTS_NOT_CONFIGURED although the scripted backend would
        // answer.
        assertEquals("PAYMENTS_NOT_CONFIGURED", (runCatching { repository.catalog() }.exceptionOrNull() as PurchaseApiException).code)
    }

    @Test
    fun activeAccessLastsOnlyForTheServerWindowOnTheLocalClock() {
        backend.entitlement = { active() }
        val repository = repository()
        // Before any refresh, the saved session alone gives CHECKING and no access.
        assertEquals(SubscriptionStatus.CHECKING, repository.snapshot().status)
        assertTrue(repository.refresh().snapshot.hasVerifiedAccess)
        // The window is measured on the local clock from the reading taken at refresh, not from
        // the server's instants.
        clock += 119_999
        assertTrue(repository.snapshot().hasVerifiedAccess)
        clock += 1
        assertEquals(SubscriptionStatus.VERIFICATION_EXPIRED, repository.snapshot().status)
        assertFalse(repository.snapshot().hasVerifiedAccess)
    }

    @Test
    fun clockGoingBackwardsDropsTheWindow() {
        backend.entitlement = { active() }
        val repository = repository()
        repository.refresh()
        // A reading one millisecond before the refresh already ends access, so winding the clock
        // back cannot stretch the window.
        clock -= 1
        assertFalse(repository.snapshot().hasVerifiedAccess)
        assertEquals(SubscriptionStatus.VERIFICATION_EXPIRED, repository.snapshot().status)
    }

    @Test
    fun entitlementsThatBreakTheRulesAreRejected() {
        // The cases are, in order: another account, a 301 s window, a zero window, paid expiry
        // equal to server time, an access window on an inactive entitlement, an unparsable server
        // time, and a session expiry 2_592_000_001 ms (30 days plus 1 ms) ahead, followed by a
        // wide access window with a shortened paid expiry.
        val broken = listOf(
            inactive("someone-else"),
            active(accessSeconds = 301),
            active(accessSeconds = 0),
            active(paidDays = 0),
            inactive().copy(accessValidUntil = serverNow.plusSeconds(60).toString()),
            inactive().copy(serverTime = "yesterday"),
            inactive().copy(sessionExpiresAt = serverNow.plusMillis(2_592_000_001L).toString()),
            active().copy(accessValidUntil = serverNow.plusSeconds(90_000).toString(), expiresAt = serverNow.plusSeconds(100_000).toString()),
        )
        broken.forEach { value ->
            backend.entitlement = { value }
            val repository = repository()
            // value.toString() labels the failing case in the assertion message.
            val error = runCatching { repository.refresh() }.exceptionOrNull() as PurchaseApiException
            assertEquals(value.toString(), "INVALID_ENTITLEMENT_RESPONSE", error.code)
            // A rejected response also leaves the snapshot in INVALID_RESPONSE without access.
            assertEquals(SubscriptionStatus.INVALID_RESPONSE, repository.snapshot().status)
            assertFalse(repository.snapshot().hasVerifiedAccess)
        }
    }

    @Test
    fun staleResultsAfterSignOutOrANewerVerificationAreDropped() {
        // lateinit lets the backend lambda reach the repository it is called from.
        lateinit var repository: SubscriptionRepository
        // Signing out during the network call makes the finished response stale: refresh throws
        // StaleSubscriptionResponse, the status stays SIGNED_OUT and the store is cleared.
        backend.entitlement = { repository.signOut(); inactive() }
        repository = repository()
        assertTrue(runCatching { repository.refresh() }.exceptionOrNull() is StaleSubscriptionResponse)
        assertEquals(SubscriptionStatus.SIGNED_OUT, repository.snapshot().status)
        assertNull(store.state)

        // The sign-out cleared the store, so the session is put back for the second case.
        store.state = PurchaseStoredState(session)
        var nested = true
        // The first call starts a nested refresh that finishes first and is kept; the outer one
        // returns afterwards and is dropped as stale. The flag stops the nesting after one level.
        backend.entitlement = { if (nested) { nested = false; repository.refresh() }; inactive() }
        repository = repository()
        assertTrue(runCatching { repository.refresh() }.exceptionOrNull() is StaleSubscriptionResponse)
        assertEquals(SubscriptionStatus.VERIFIED_INACTIVE, repository.snapshot().status)
    }

    @Test
    fun networkFailureAndStorageFailureAreReportedAsSuch() {
        // The backend's IOException comes out of refresh unchanged and marks NETWORK_UNAVAILABLE.
        backend.entitlement = { throw java.io.IOException("offline") }
        val repository = repository()
        assertTrue(runCatching { repository.refresh() }.exceptionOrNull() is java.io.IOException)
        assertEquals(SubscriptionStatus.NETWORK_UNAVAILABLE, repository.snapshot().status)

        backend.entitlement = { inactive() }
        // The same repository then gets a valid response but cannot save it, so it reports
        // SubscriptionStorageException and STORAGE_UNAVAILABLE while the old session stays
        // readable.
        store.failWrites = true
        assertTrue(runCatching { repository.refresh() }.exceptionOrNull() is SubscriptionStorageException)
        assertEquals(SubscriptionStatus.STORAGE_UNAVAILABLE, repository.snapshot().status)
        assertEquals(session, repository.storedState()?.session)
    }

    @Test
    fun checkoutNeedsTheCatalogPolicyAndConfirmationChecksIdsFirst() {
        val repository = repository()
        // No catalog has been loaded yet, so checkout is refused as unconfigured even on a
        // configured repository.
        assertEquals("PAYMENTS_NOT_CONFIGURED", (runCatching { repository.createCheckout("pelrazo_monthly") }.exceptionOrNull() as PurchaseApiException).code)
        // A 32-character checkout id fails with CHECKOUT_RESULT_MISMATCH. The same call with a
        // 33-character id gets past that check and ends with StaleSubscriptionResponse instead.
        assertEquals("CHECKOUT_RESULT_MISMATCH", (runCatching {
            repository.confirmCheckoutPaid("c" + "0".repeat(31), "m" + "0".repeat(30), 0)
        }.exceptionOrNull() as PurchaseApiException).code)
        assertTrue(runCatching {
            repository.confirmCheckoutPaid("c" + "0".repeat(32), "m" + "0".repeat(30), 0)
        }.exceptionOrNull() is StaleSubscriptionResponse)
    }

    @Test
    fun loginNeedsAgreementAndALiveAttempt() {
        val repository = repository()
        // With agreement passed as false, login fails with AGREEMENT_REQUIRED.
        val agreement = runCatching {
            repository.authenticatePhone("+8613800138000", "c".repeat(16), "123456", PhoneAuthPolicy.AGREEMENT_VERSION, false, AuthenticationAttempt())
        }.exceptionOrNull() as PurchaseApiException
        assertEquals("AGREEMENT_REQUIRED", agreement.code)
        // An attempt that is already cancelled makes the call end as stale.
        val cancelled = AuthenticationAttempt().apply { cancel() }
        assertTrue(runCatching {
            repository.authenticatePhone("+8613800138000", "c".repeat(16), "123456", PhoneAuthPolicy.AGREEMENT_VERSION, true, cancelled)
        }.exceptionOrNull() is StaleSubscriptionResponse)
        // The previous session was kept: nothing was sent.
        assertEquals(session, repository.storedState()?.session)
    }
}
