/*
 * Projects the subscription repository's state as JSON status and purchase events for an embedded
 * JavaScript page, and drives a single purchase round trip. open records a pending intent and
 * launches the purchase screen. onPaused marks that purchase as paused, and onResumed starts a
 * verification refresh. refresh runs repository.refresh through io, then returns through ui to
 * clear its flags. Each refresh path ends in finishReturn, which emits one "returned" event once
 * no refresh is running or queued. All mutable fields are read and written outside the io block,
 * and every call becomes a no-op after destroy or once hostAllowed turns false.
 */
package com.pelrazo.app.billing

import org.json.JSONObject

/**
 * JavaScript 桥路径的生命周期控制器。
 */
internal class VipVisualBridgeController(
    private val repository: SubscriptionRepository,
    private val hostAllowed: () -> Boolean,
    private val io: (() -> Unit) -> Unit,
    private val ui: (() -> Unit) -> Unit,
    private val emit: (event: String, detail: JSONObject) -> Unit,
    private val openPurchase: (featureId: String) -> Unit,
    private val elapsedMs: () -> Long
) {
    private var hostEpoch = 0L
    private var pendingIntent: String? = null
    /**
     * Set on the resume that follows a paused purchase; while true, status never reports promoted
     * access and finishReturn may run.
     */
    private var awaitingReturnVerification = false
    private var refreshing = false
    /**
     * Queues exactly one more refresh when a purchase return arrives while a refresh is still in
     * flight.
     */
    private var refreshAfterCurrent = false
    /**
     * Long.MIN_VALUE means no previous refresh, so the 2-second interval check is skipped; it is
     * reset to force the next refresh.
     */
    private var lastRefreshAt = Long.MIN_VALUE
    private var purchasePaused = false
    private var destroyed = false

    private fun allowed(): Boolean = !destroyed && hostAllowed()

    fun status(): JSONObject {
        // Return an explicit non-access status once the host is gone.
        if (!allowed()) return VipVisualBridgeProtocol.unavailable()
        val snapshot = repository.snapshot()
        val successorPending = refreshing || refreshAfterCurrent
        // For example, a repository snapshot with access but a return still awaiting verification
        // is not effective. If a refresh is also running, it is reported as CHECKING with no
        // access.
        val effective = snapshot.hasVerifiedAccess && !awaitingReturnVerification && !refreshAfterCurrent
        val projected = VipVisualBridgeProtocol.status(
            if (effective) snapshot.copy(status = SubscriptionStatus.VERIFIED_ACTIVE) else snapshot
        )
        // Masking applies only while a refresh is running or queued; otherwise a non-effective
        // snapshot is reported unchanged.
        if (successorPending && !effective) {
            projected.put("status", "CHECKING").put("hasVerifiedAccess", false)
        }
        return projected
    }

    fun publish() {
        if (allowed()) emit(VipVisualBridgeProtocol.STATUS_EVENT, status())
    }

    /** 请求之间至少间隔 2 秒。 */
    fun refresh() {
        if (!allowed() || refreshing) return
        val now = elapsedMs()
        // The now >= lastRefreshAt test lets a clock that went backwards through. With a last
        // refresh at 10_000, a call at 11_500 is dropped and a call at 12_000 proceeds.
        if (lastRefreshAt != Long.MIN_VALUE && now >= lastRefreshAt &&
            now - lastRefreshAt < 2_000L) return
        lastRefreshAt = now
        // With nothing stored to verify, the pending return completes at once.
        if (!repository.isConfigured || repository.storedState() == null) {
            publish()
            finishReturn()
            return
        }
        refreshing = true
        publish()
        io {
            // runCatching swallows failures, so the ui step always runs and refreshing is always
            // cleared.
            runCatching { repository.refresh() }
            ui {
                refreshing = false
                // The flag is cleared before the recursive call, so that call's status and
                // finishReturn do not treat it as queued.
                val followUp = refreshAfterCurrent
                refreshAfterCurrent = false
                if (followUp && allowed()) {
                    // A checkpoint arrived while an older request was in
                    // flight; it must not be discarded for the 2-second interval.
                    lastRefreshAt = Long.MIN_VALUE
                    refresh()
                } else if (allowed()) {
                    publish()
                    finishReturn()
                }
            }
        }
    }

    fun open(intentId: String, featureId: String): Boolean {
        // Only one purchase may be pending at a time; a second open returns false until the first
        // finishes or fails.
        if (!allowed() || !VipVisualBridgeProtocol.validIntent(intentId) ||
            featureId !in VipVisualBridgeProtocol.FEATURES || pendingIntent != null) return false
        pendingIntent = intentId
        purchasePaused = false
        return try {
            openPurchase(featureId)
            true
        } catch (e: Throwable) {
            pendingIntent = null
            if (allowed()) emit(
                VipVisualBridgeProtocol.PURCHASE_EVENT,
                JSONObject().put("intentId", intentId).put("result", "unavailable").put("snapshot", status())
            )
            false
        }
    }

    fun onPaused() {
        hostEpoch++
        if (pendingIntent != null) purchasePaused = true
    }

    private fun finishReturn() {
        val intent = pendingIntent
        if (intent == null || !allowed() || !awaitingReturnVerification ||
            refreshing || refreshAfterCurrent) return
        // The snapshot is taken while awaitingReturnVerification is still true, so it carries the
        // repository's own status, never promoted to VERIFIED_ACTIVE.
        val snapshot = status()
        pendingIntent = null
        purchasePaused = false
        awaitingReturnVerification = false
        emit(
            VipVisualBridgeProtocol.PURCHASE_EVENT,
            JSONObject().put("intentId", intent).put("result", "returned").put("snapshot", snapshot)
        )
    }

    fun onResumed() {
        if (!allowed()) return
        if (pendingIntent != null && purchasePaused) {
            purchasePaused = false
            awaitingReturnVerification = true
            // This resets the interval so the post-return verification is never dropped.
            lastRefreshAt = Long.MIN_VALUE
            if (repository.isConfigured && repository.storedState() != null) {
                if (refreshing) {
                    // A verification may still be in flight; the queued
                    // follow-up refresh finishes the return.
                    refreshAfterCurrent = true
                    publish()
                } else {
                    refresh()
                }
            } else {
                publish()
                finishReturn()
            }
        } else {
            publish()
        }
    }

    fun destroy() {
        // An in-flight ui callback still clears refreshing but emits nothing, because allowed() is
        // now false.
        destroyed = true
        hostEpoch++
        pendingIntent = null
        purchasePaused = false
        awaitingReturnVerification = false
        refreshAfterCurrent = false
    }
}
