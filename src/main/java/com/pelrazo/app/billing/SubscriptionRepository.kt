/*
 * Keeps one account's subscription state: a stored session with its pending order and checkout,
 * plus the last server entitlement in memory and a deadline on the elapsed clock until which that
 * entitlement counts. Every network call runs outside the lock. It first takes a Ticket under the
 * lock, and its result is applied only if the generation and session still match and, for
 * verifications, the ticket is still the newest one. Sign-out, session expiry and a new phone
 * login bump the generation, so calls already in flight end in StaleSubscriptionResponse. Storage
 * is always written before the in-memory fields change.
 */
package com.pelrazo.app.billing

import android.content.Context
import android.os.SystemClock
import java.util.UUID

/**
 * elapsedMs must not run backwards while the process lives; snapshot treats any backward step as
 * losing the local validity window.
 */
internal class SubscriptionRepository(
    baseUrl: String,
    private val storage: SubscriptionSessionStorage,
    private val client: PurchaseApiClient?,
    private val elapsedMs: () -> Long,
) {
    /**
     * Bumped whenever the owning account changes; tickets and callers' expectedGeneration values
     * are compared against it to drop results from a previous account.
     */
    private var generation = 0L
    /**
     * Increments for every ticket; latestVerification holds the sequence of the newest
     * verification ticket, so an older verification that finishes later is discarded.
     */
    private var sequence = 0L
    private var latestVerification = 0L
    /**
     * Storage is read only when both the base URL passes PurchasePolicy and a client exists; an
     * unconfigured repository never loads a session.
     */
    private var stored = if (PurchasePolicy.apiBaseUrl(baseUrl) != null && client != null) {
        storage.read()
    } else {
        null
    }
    /**
     * verified and validUntilElapsed are cleared and set together; an active entitlement without a
     * deadline never counts as valid.
     */
    private var verified: ServerEntitlement? = null
    private var validUntilElapsed: Long? = null
    private var status = when {
        PurchasePolicy.apiBaseUrl(baseUrl) == null || client == null -> SubscriptionStatus.UNCONFIGURED
        stored == null -> SubscriptionStatus.SIGNED_OUT
        else -> SubscriptionStatus.CHECKING
    }
    /**
     * Last clock reading seen by snapshot, used to detect the clock going backwards.
     */
    private var lastElapsed = elapsedMs()
    /**
     * Set only by catalog(); createCheckout refuses to start while it is null.
     */
    private var checkoutPolicy: CheckoutNavigationPolicy? = null
    /**
     * Fixed at construction, because status can never return to UNCONFIGURED from any other value.
     */
    val isConfigured = status != SubscriptionStatus.UNCONFIGURED

    @Synchronized
    fun storedState(): PurchaseStoredState? = stored

    @Synchronized
    fun snapshot(): SubscriptionSnapshot {
        val now = elapsedMs()
        // The elapsed clock went backwards (e.g. after a reboot), so the local validity window is unusable.
        if (now < lastElapsed) {
            validUntilElapsed = null
            if (verified?.active == true) status = SubscriptionStatus.VERIFICATION_EXPIRED
        }
        lastElapsed = now
        // Example: validUntilElapsed 170_000 gives valid at now 169_999 and not valid at now
        // 170_000.
        val valid = verified?.active == true && validUntilElapsed?.let { now < it } == true
        // A more specific failure status is kept instead of being replaced by
        // VERIFICATION_EXPIRED.
        if (verified?.active == true && !valid && status !in setOf(
                SubscriptionStatus.INVALID_RESPONSE,
                SubscriptionStatus.SESSION_EXPIRED,
                SubscriptionStatus.STORAGE_UNAVAILABLE,
            )
        ) status = SubscriptionStatus.VERIFICATION_EXPIRED
        return SubscriptionSnapshot(status, stored?.session?.accountId, valid, verified, generation)
    }

    /**
     * The catalog request runs without the lock; only the resulting checkout policy is stored
     * under it, and it is replaced on every call.
     */
    fun catalog(): PurchaseCatalog {
        val value = requireClient().catalog()
        synchronized(this) {
            // A navigation policy exists only when the catalog is configured and lists wechat with
            // the wechat_h5 kind.
            checkoutPolicy = if (
                value.configured &&
                "wechat" in value.providers &&
                value.providerKinds["wechat"] == "wechat_h5"
            ) {
                CheckoutNavigationPolicy.create(value.checkoutOrigin, value.checkoutPath)
            } else {
                null
            }
        }
        return value
    }

    @Synchronized
    fun checkoutNavigation(): CheckoutNavigationPolicy? = checkoutPolicy

    @Synchronized
    fun ownsCheckout(id: String): Boolean =
        stored?.checkout?.id == id && id.isNotBlank()

    @Synchronized
    fun signOut(): SubscriptionRevocation? {
        val token = stored?.session?.token
        invalidateMemory(if (isConfigured) SubscriptionStatus.SIGNED_OUT else SubscriptionStatus.UNCONFIGURED)
        runCatching { eraseStorage() }
        // The token is handed back so that revoke() can make the network call outside the lock.
        return token?.let(::SubscriptionRevocation)
    }

    fun revoke(revocation: SubscriptionRevocation) {
        requireClient().logout(revocation.token)
    }

    /**
     * Setting latestVerification to the new sequence makes any verification still in flight stale,
     * while the generation bump covers every other ticket.
     */
    private fun invalidateMemory(nextStatus: SubscriptionStatus) {
        generation += 1
        sequence += 1
        latestVerification = sequence
        stored = null
        verified = null
        validUntilElapsed = null
        status = nextStatus
    }

    /**
     * On failure the verified entitlement is dropped before the exception is raised, so memory
     * never claims access that storage could not match.
     */
    private fun eraseStorage() {
        try {
            storage.clear()
        } catch (_: Throwable) {
            verified = null
            validUntilElapsed = null
            status = SubscriptionStatus.STORAGE_UNAVAILABLE
            throw SubscriptionStorageException()
        }
    }

    /**
     * Callers assign stored only after this returns, so a failed write leaves the previous stored
     * state in memory.
     */
    private fun saveStorage(next: PurchaseStoredState) {
        try {
            storage.write(next)
        } catch (_: Throwable) {
            verified = null
            validUntilElapsed = null
            status = SubscriptionStatus.STORAGE_UNAVAILABLE
            throw SubscriptionStorageException()
        }
    }

    private fun requireClient(): PurchaseApiClient {
        if (!isConfigured) throw PurchaseApiException("PAYMENTS_NOT_CONFIGURED")
        return requireNotNull(client)
    }

    @Synchronized
    private fun ticket(verification: Boolean): Ticket {
        requireClient()
        // A signed-out or expired repository cannot start any session-bound request.
        val current = stored ?: throw PurchaseApiException("SESSION_EXPIRED")
        val value = ++sequence
        if (verification) {
            latestVerification = value
            status = SubscriptionStatus.CHECKING
        }
        return Ticket(generation, current.session, value, elapsedMs())
    }

    /**
     * The session is compared too, so a session refreshed with a new expiry no longer matches the
     * ticket that was taken before it.
     */
    private fun current(ticket: Ticket): Boolean =
        generation == ticket.generation && stored?.session == ticket.session

    /**
     * Ignores errors from stale tickets. SESSION_EXPIRED signs out for any ticket; the other cases
     * apply only to the newest verification.
     */
    private fun failure(ticket: Ticket, error: Throwable, verification: Boolean) {
        synchronized(this) {
            if (!current(ticket)) return
            when {
                (error as? PurchaseApiException)?.code == "SESSION_EXPIRED" -> {
                    invalidateMemory(SubscriptionStatus.SESSION_EXPIRED)
                    runCatching { eraseStorage() }
                }
                verification && ticket.sequence == latestVerification &&
                    (error as? PurchaseApiException)?.code == "INVALID_ENTITLEMENT_RESPONSE" -> {
                    verified = null
                    validUntilElapsed = null
                    status = SubscriptionStatus.INVALID_RESPONSE
                }
                // NETWORK_UNAVAILABLE stays while the entitlement window is open; the following
                // snapshot turns it into VERIFICATION_EXPIRED once an active entitlement has
                // lapsed.
                verification && ticket.sequence == latestVerification &&
                    error !is StaleSubscriptionResponse &&
                    error !is SubscriptionStorageException -> {
                    status = SubscriptionStatus.NETWORK_UNAVAILABLE
                    snapshot()
                }
            }
        }
    }

    fun refresh(): SubscriptionRefresh {
        val ticket = ticket(true)
        // The stored state is re-read under the lock; ticket() has just proved it is non-null.
        val currentInput = synchronized(this) { requireNotNull(stored) }
        val pendingInput = currentInput.pending
        try {
            var completion: CheckoutCompletion? = null
            var terminalCheckoutId: String? = null
            val currentCheckout = currentInput.checkout
            val currentCheckoutId = currentCheckout?.id
            // The checkout endpoint is used only for a stored checkout with a non-blank id and no
            // pending order from another provider; otherwise the order or plain entitlement lookup
            // runs.
            val (entitlement, orderStatus) = if (
                currentCheckout == null || currentCheckoutId.isNullOrBlank() ||
                (pendingInput != null && pendingInput.provider != "wechat")
            ) {
                lookupOriginal(pendingInput, ticket)
            } else {
                try {
                    val checkout = requireClient().checkCheckout(ticket.session.token, currentCheckoutId)
                    // The server's checkout must echo the requested id, and any order in it must
                    // be wechat, carry the stored SKU and have an id that PurchasePolicy accepts.
                    if (
                        checkout.id != currentCheckoutId ||
                        (checkout.order?.let { order ->
                            order.provider != "wechat" ||
                                order.sku != currentCheckout.sku ||
                                !PurchasePolicy.validOrderId(order.id)
                        } == true)
                    ) {
                        throw PurchaseApiException("CHECKOUT_RESULT_MISMATCH")
                    }
                    completion = checkout.order?.takeIf { it.status == "paid" }
                        ?.let { CheckoutCompletion(checkout.id, it.id) }
                    // paid, closed and refunded are final, so the checkout will be flagged
                    // terminal and createCheckout will not reuse it.
                    val releaseCheckout = checkout.order?.status in setOf("paid", "closed", "refunded")
                    terminalCheckoutId = currentCheckoutId.takeIf { releaseCheckout }
                    checkout.entitlement to checkout.order?.status
                } catch (error: PurchaseApiException) {
                    // Only an expired checkout is recovered here: it is removed from storage and
                    // the order or entitlement lookup runs instead.
                    if (error.code != "CHECKOUT_EXPIRED") throw error
                    synchronized(this) {
                        if (!current(ticket)) throw StaleSubscriptionResponse()
                        val before = requireNotNull(stored)
                        val clearedCheckout = before.copy(checkout = null)
                        saveStorage(clearedCheckout)
                        stored = clearedCheckout
                    }
                    lookupOriginal(pendingInput, ticket)
                }
            }
            return synchronized(this) {
                // Results are dropped if the account changed or a newer verification started while
                // this one was in flight.
                if (!current(ticket) || ticket.sequence != latestVerification) throw StaleSubscriptionResponse()
                applyVerified(ticket, entitlement, terminalCheckoutId)
                SubscriptionRefresh(
                    snapshot(),
                    orderStatus,
                    completion?.takeIf { stored?.checkout?.id == it.checkoutId },
                )
            }
        } catch (error: Throwable) {
            failure(ticket, error, true)
            throw error
        }
    }

    fun confirmCheckoutPaid(checkoutId: String, orderId: String, expectedGeneration: Long): Boolean {
        // Ids must match the expected shape before any request: c plus 32 lowercase hex digits,
        // and m plus 30.
        if (!Regex("c[a-f0-9]{32}").matches(checkoutId)) {
            throw PurchaseApiException("CHECKOUT_RESULT_MISMATCH")
        }
        if (!Regex("m[a-f0-9]{30}").matches(orderId)) {
            throw PurchaseApiException("CHECKOUT_RESULT_MISMATCH")
        }
        // ticket() takes the same monitor again, which Kotlin's reentrant synchronized allows;
        // this makes the generation check and the ticket a single step.
        val ticket = synchronized(this) {
            if (generation != expectedGeneration || stored?.checkout?.id != checkoutId) {
                throw StaleSubscriptionResponse()
            }
            ticket(true)
        }
        try {
            val checkout = requireClient().checkCheckout(ticket.session.token, checkoutId)
            synchronized(this) {
                if (
                    !current(ticket) ||
                    ticket.sequence != latestVerification ||
                    generation != expectedGeneration ||
                    stored?.checkout?.id != checkoutId
                ) {
                    throw StaleSubscriptionResponse()
                }
                val currentOrder = checkout.order
                if (
                    checkout.id != checkoutId ||
                    currentOrder == null ||
                    currentOrder.id != orderId ||
                    currentOrder.provider != "wechat"
                ) {
                    throw PurchaseApiException("CHECKOUT_RESULT_MISMATCH")
                }
                // closed and refunded release the checkout just like paid, but only paid makes the
                // method return true.
                val release = currentOrder.status in setOf("paid", "closed", "refunded")
                applyVerified(ticket, checkout.entitlement, checkoutId.takeIf { release })
                return currentOrder.status == "paid"
            }
        } catch (error: Throwable) {
            failure(ticket, error, true)
            throw error
        }
    }

    /**
     * Must be called holding the lock. It validates every server timestamp before touching state
     * and throws INVALID_ENTITLEMENT_RESPONSE if any check fails.
     */
    private fun applyVerified(
        ticket: Ticket,
        result: ServerEntitlement,
        terminalCheckoutId: String? = null,
    ) {
        fun invalid(): Nothing {
            verified = null
            validUntilElapsed = null
            status = SubscriptionStatus.INVALID_RESPONSE
            throw PurchaseApiException("INVALID_ENTITLEMENT_RESPONSE")
        }
        // A clock reading earlier than ticket.startedAt means the elapsed clock went backwards
        // during the request.
        if (result.accountId != ticket.session.accountId || elapsedMs() < ticket.startedAt) invalid()
        val server = PurchasePolicy.timestampMs(result.serverTime) ?: invalid()
        // Without a new session expiry from the server, the stored session's expiry is checked
        // instead.
        val session = PurchasePolicy.timestampMs(result.sessionExpiresAt ?: ticket.session.expiresAt)
            ?: invalid()
        // A server-supplied session must end 1 ms to MAX_SESSION_MS after serverTime; one
        // millisecond beyond that limit is rejected.
        if (
            result.sessionExpiresAt != null &&
            session - server !in 1..MAX_SESSION_MS
        ) {
            invalid()
        }
        if (server >= session) invalid()
        val paid = result.expiresAt?.let { PurchasePolicy.timestampMs(it) ?: invalid() }
        val access = result.accessValidUntil?.let { PurchasePolicy.timestampMs(it) ?: invalid() }
        // Server-granted access is translated into a deadline on the local elapsed clock.
        val localLimit = if (result.active) {
            // An active entitlement needs serverTime < accessValidUntil ≤ expiresAt, and
            // accessValidUntil no later than the session expiry.
            if (
                paid == null || access == null ||
                paid <= server ||
                access <= server ||
                access > paid ||
                access > session
            ) invalid()
            // Example: serverTime 1_000_000 and accessValidUntil 1_120_000 give ttl 120_000; with
            // startedAt 50_000 the local deadline is 170_000.
            val ttl = access - server
            if (
                ttl !in 1..MAX_VERIFICATION_MS ||
                ticket.startedAt > Long.MAX_VALUE - ttl
            ) invalid()
            ticket.startedAt + ttl
        } else {
            // An inactive entitlement must not carry an access deadline.
            if (access != null) invalid()
            null
        }
        // Only a server order with status pending is kept; any other answer clears the stored
        // pending order.
        val order = result.pendingOrder
            ?.takeIf { it.status == "pending" }
            ?.let { fetched ->
                val current = stored?.pending
                PendingPurchase(
                    fetched.sku,
                    fetched.provider,
                    if (
                        current != null &&
                        (current.orderId == fetched.id ||
                            (current.orderId.isEmpty() && current.sku == fetched.sku && current.provider == fetched.provider))
                    ) {
                        current.key
                    } else {
                        UUID.randomUUID().toString()
                    },
                    fetched.id,
                )
            }
        val current = requireNotNull(stored)
        // Only the checkout named by terminalCheckoutId is flagged terminal; other checkouts are
        // kept as they are.
        val currentCheckout = current.checkout?.let { checkout ->
            if (terminalCheckoutId != null && checkout.id == terminalCheckoutId) {
                checkout.copy(terminal = true)
            } else {
                checkout
            }
        }
        val updated = current.copy(
            session = result.sessionExpiresAt?.let { current.session?.copy(expiresAt = it) } ?: current.session,
            pending = order,
            checkout = currentCheckout,
        )
        // The entitlement is dropped first, so a failed save leaves nothing verified in memory.
        verified = null
        validUntilElapsed = null
        saveStorage(updated)
        stored = updated
        verified = result
        validUntilElapsed = localLimit
        status = if (result.active) SubscriptionStatus.VERIFIED_ACTIVE else SubscriptionStatus.VERIFIED_INACTIVE
        // Runs the clock and expiry checks at once, so the stored status already reflects the new
        // deadline.
        snapshot()
    }

    /**
     * Creates an alipay order. The pending entry and its key are saved before the request, so a
     * retry after a crash sends the same key.
     */
    fun createOrder(
        sku: String,
        provider: String,
        expectedGeneration: Long? = null,
    ): CreatedPurchase {
        require(sku in PurchasePolicy.SKUS && provider == "alipay")
        // A non-verification ticket does not become the latest verification, so a refresh running
        // at the same time stays valid.
        val ticket = ticket(false)
        val pending = synchronized(this) {
            if (!current(ticket) || expectedGeneration?.let { it != ticket.generation } == true) {
                throw StaleSubscriptionResponse()
            }
            val currentState = requireNotNull(stored)
            val current = currentState.pending
            // A different SKU or provider cannot replace an order that is still pending.
            if (current != null && (current.sku != sku || current.provider != provider)) {
                throw PurchaseApiException("ORDER_PENDING")
            }
            (current ?: PendingPurchase(sku, provider, UUID.randomUUID().toString()))
                .also {
                    // Starting an alipay order drops any stored checkout.
                    val updated = currentState.copy(pending = it, checkout = null)
                    saveStorage(updated)
                    stored = updated
                }
        }
        try {
            val created = requireClient().create(ticket.session.token, pending)
            return synchronized(this) {
                if (!current(ticket)) throw StaleSubscriptionResponse()
                // A server order for another SKU or provider fails here through require, before
                // anything is stored.
                require(created.order.sku == sku && created.order.provider == provider)
                val currentState = requireNotNull(stored)
                val updated = currentState.copy(
                    pending = pending.copy(orderId = created.order.id),
                )
                saveStorage(updated)
                stored = updated
                created
            }
        } catch (error: Throwable) {
            failure(ticket, error, false)
            throw error
        }
    }

    /**
     * Starts a wechat checkout. It needs the policy from catalog(), and a stored checkout is
     * reused so its key stays the same across retries.
     */
    fun createCheckout(
        sku: String,
        expectedGeneration: Long? = null,
    ): NativeCheckout {
        require(sku in PurchasePolicy.SKUS)
        val ticket = ticket(false)
        val pending = synchronized(this) {
            if (!current(ticket) || expectedGeneration?.let { it != ticket.generation } == true) {
                throw StaleSubscriptionResponse()
            }
            if (checkoutPolicy == null) throw PurchaseApiException("PAYMENTS_NOT_CONFIGURED")
            val currentState = requireNotNull(stored)
            currentState.pending?.let {
                // A pending order is allowed only for the same SKU through wechat.
                if (it.sku != sku || it.provider != PROVIDER_WECHAT) {
                    throw PurchaseApiException("ORDER_PENDING")
                }
            }
            // A terminal checkout, or one for another SKU, is replaced by a fresh one with a new
            // key.
            val current = currentState.checkout
                ?.takeIf { it.sku == sku && !it.terminal }
                ?: PendingCheckout(sku, UUID.randomUUID().toString())
            current.also {
                val updated = currentState.copy(
                    checkout = it,
                )
                saveStorage(updated)
                stored = updated
            }
        }
        try {
            val checkout = requireClient().createCheckout(ticket.session.token, sku, pending.key)
            synchronized(this) {
                if (!current(ticket)) throw StaleSubscriptionResponse()
                val policy = checkoutPolicy
                // The URL the server returns must be accepted by the navigation policy before the
                // checkout is stored.
                if (policy == null || !policy.initialUrl(checkout.url)) {
                    throw PurchaseApiException("CHECKOUT_NOT_ALLOWED")
                }
                val currentOrder = checkout.order
                require(currentOrder == null || (
                    currentOrder.sku == sku && currentOrder.provider == PROVIDER_WECHAT
                ))
                val currentState = requireNotNull(stored)
                // A pending server order reuses the stored entry with the same order id, or is
                // stored with a new key; otherwise the stored pending order stays.
                val pendingOrder = currentOrder?.takeIf { it.status == "pending" }?.let { order ->
                    currentState.pending?.takeIf { it.orderId == order.id }
                        ?: PendingPurchase(sku, PROVIDER_WECHAT, UUID.randomUUID().toString(), order.id)
                } ?: currentState.pending
                // Server ids are merged into the checkout saved before the request; the stored key
                // is kept.
                val updated = currentState.copy(
                    pending = pendingOrder,
                    checkout = pending.copy(
                        id = checkout.id,
                        orderId = checkout.order?.id.orEmpty(),
                        terminal = checkout.order?.status in setOf("paid", "closed", "refunded"),
                    ),
                )
                saveStorage(updated)
                stored = updated
            }
            return checkout
        } catch (error: Throwable) {
            // On an expired checkout the key is rotated and the id blanked, so the next call
            // creates a new checkout and refresh skips the checkout endpoint.
            if ((error as? PurchaseApiException)?.code == "CHECKOUT_EXPIRED") {
                synchronized(this) {
                    if (current(ticket)) {
                        val currentState = requireNotNull(stored)
                        val updated = currentState.copy(
                            checkout = pending.copy(key = UUID.randomUUID().toString(), id = ""),
                        )
                        saveStorage(updated)
                        stored = updated
                    }
                }
            }
            failure(ticket, error, false)
            throw error
        }
    }

    private fun lookupOriginal(
        pending: PendingPurchase?,
        ticket: Ticket,
    ): Pair<ServerEntitlement, String?> {
        // Without a recorded order id only the entitlement is fetched and the order status is
        // null.
        return if (pending?.orderId.isNullOrBlank()) {
            requireClient().entitlement(ticket.session.token) to null
        } else {
            requireClient().check(ticket.session.token, pending.orderId).let { it.entitlement to it.order.status }
        }
    }

    fun deleteAccount() {
        // Fails before any network call when no session is stored.
        val current = synchronized(this) { stored?.session } ?: error("请先登录")
        requireClient().deleteAccount(current.token)
        synchronized(this) {
            // The local sign-out runs only if the same session is still stored after the deletion
            // request.
            if (stored?.session?.token == current.token) signOut()
        }
    }

    fun phoneAuthCapabilities(): PhoneAuthCapabilities = requireClient().authCapabilities()

    /**
     * The agreement version must match both the local constant and the server's capabilities. The
     * generation is checked after each network call, so a code requested across an account change
     * is not returned.
     */
    fun phoneLoginCode(phone: String, agreementVersion: String): PhoneChallenge {
        require(PhoneOtpPolicy.normalizePhone(phone) == phone)
        if (agreementVersion != ACCOUNT_AGREEMENT_VERSION) {
            throw PurchaseApiException("AGREEMENT_REQUIRED")
        }
        val currentClient = requireClient()
        val startGeneration = synchronized(this) { generation }
        val capabilities = currentClient.authCapabilities()
        if (!(capabilities.available && capabilities.agreementVersion == agreementVersion)) {
            throw PurchaseApiException("AUTH_NOT_CONFIGURED")
        }
        synchronized(this) { if (generation != startGeneration) throw StaleSubscriptionResponse() }
        return currentClient.authCode(phone, agreementVersion).also {
            synchronized(this) { if (generation != startGeneration) throw StaleSubscriptionResponse() }
        }
    }

    fun authenticatePhone(
        phone: String,
        challengeId: String,
        code: String,
        agreementVersion: String,
        agreed: Boolean,
        attempt: AuthenticationAttempt,
    ) {
        // The phone must already be in the form normalizePhone produces; the challenge id and code
        // must pass PhoneOtpPolicy.
        require(
            PhoneOtpPolicy.normalizePhone(phone) == phone &&
                PhoneOtpPolicy.validChallengeId(challengeId) &&
                PhoneOtpPolicy.validCode(code),
        )
        if (!agreed || agreementVersion != ACCOUNT_AGREEMENT_VERSION) {
            throw PurchaseApiException("AGREEMENT_REQUIRED")
        }
        if (!attempt.isActive) throw StaleSubscriptionResponse()
        val currentClient = requireClient()
        val startGeneration = synchronized(this) { generation }
        if (!currentClient.authCapabilities().available) {
            throw PurchaseApiException("AUTH_NOT_CONFIGURED")
        }
        // Drop any previous account before the new session is requested.
        val ownershipBarrier = synchronized(this) {
            if (generation != startGeneration || !attempt.isActive) {
                throw StaleSubscriptionResponse()
            }
            // The new generation becomes the barrier. Any later account change means this login no
            // longer owns the repository.
            val barrier = ++generation
            sequence += 1
            latestVerification = sequence
            stored = null
            verified = null
            validUntilElapsed = null
            status = SubscriptionStatus.CHECKING
            // An erase failure escapes before the try block, so no login request is sent and the
            // status stays STORAGE_UNAVAILABLE.
            eraseStorage()
            barrier
        }
        var created: PurchaseSession? = null
        var committed = false
        try {
            if (!attempt.isActive) throw StaleSubscriptionResponse()
            val response = currentClient.authPhone(phone, challengeId, code, agreementVersion)
            created = response
            synchronized(this) {
                // The session is stored only if no other account change happened and
                // attempt.claim() succeeds.
                if (generation != ownershipBarrier || !attempt.claim()) {
                    throw StaleSubscriptionResponse()
                }
                val initialState = PurchaseStoredState(response)
                saveStorage(initialState)
                stored = initialState
                status = SubscriptionStatus.CHECKING
            }
            committed = true
        } catch (error: Throwable) {
            synchronized(this) {
                // A failed login returns the status to SIGNED_OUT, unless storage failed or
                // another account change has taken over.
                if (generation == ownershipBarrier && stored == null && error !is SubscriptionStorageException) {
                    status = SubscriptionStatus.SIGNED_OUT
                }
            }
            // A session the server issued but that was never stored is revoked again.
            if (!committed) {
                val token = created?.token
                // Logout is sent only when the new token is not the stored session.
                if (token != null && synchronized(this) { stored?.session?.token != token }) {
                    runCatching { currentClient.logout(token) }
                }
            }
            throw error
        }
    }

    /**
     * Identifies one request: the generation and session it belongs to, its sequence number and
     * the clock reading when it started.
     */
    private data class Ticket(
        val generation: Long,
        val session: PurchaseSession,
        val sequence: Long,
        val startedAt: Long,
    )

    companion object {
        /**
         * Five minutes: an active verification is never trusted locally for longer than 300_000
         * ms.
         */
        private const val MAX_VERIFICATION_MS = 5L * 60L * 1000L

        // 30 days
        private const val MAX_SESSION_MS = 2_592_000_000L

        private const val PROVIDER_WECHAT = "wechat"

        /**
         * Sent with login requests and required to equal the version the server reports.
         */
        private const val ACCOUNT_AGREEMENT_VERSION = "pelrazo-account-v1-20261019"

        @Volatile
        private var instance: SubscriptionRepository? = null

        fun get(context: Context): SubscriptionRepository = instance ?: synchronized(this) {
            instance ?: run {
                val app = context.applicationContext
                val baseUrl = PurchasePolicy.apiBaseUrl("https://payments.example")
                // The client exists only if PurchasePolicy accepts the base URL; otherwise the
                // repository is built in the UNCONFIGURED state.
                val client = baseUrl?.let(::PurchaseApi)
                SubscriptionRepository(
                    baseUrl ?: "",
                    PurchaseStore(app),
                    client,
                ) { SystemClock.elapsedRealtime() }
            }.also { instance = it }
        }
    }
}
