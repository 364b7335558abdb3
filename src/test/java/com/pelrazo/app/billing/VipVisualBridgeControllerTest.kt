/*
 * Drives VipVisualBridgeController as its host would, over a repository signed in through the
 * standIns rule. The controller's io work waits in queued until runIo(), its ui step runs inline,
 * and events and opened screens are recorded. The clock field is the controller's time. Tests open
 * a screen, pause and resume it, then inspect the status() JSON and the emitted events.
 */
package com.pelrazo.app.billing

import androidx.test.core.app.ApplicationProvider
import com.pelrazo.app.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bridge driven as its web-player host would drive it, over the real repository. */
@RunWith(RobolectricTestRunner::class)
class VipVisualBridgeControllerTest {
    @get:Rule val standIns = StandIns()
    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Milliseconds for refresh spacing: 1_999 after a refresh another is skipped, and at 2_000 one
     * is queued again.
     */
    private var clock = 100_000L
    private val events = mutableListOf<Pair<String, JSONObject>>()
    private val opened = mutableListOf<String>()
    /**
     * Io tasks wait here so a test can see the masked CHECKING status before the work runs.
     */
    private val queued = ArrayDeque<() -> Unit>()
    /**
     * Read by the controller whenever it asks; false makes a new controller report UNAVAILABLE.
     */
    private var hostAlive = true
    private lateinit var repository: SubscriptionRepository

    /** io work runs when the test says so, the ui step right after it, as on the host's threads. */
    private fun controller() = VipVisualBridgeController(repository, { hostAlive }, { queued += it }, { it() },
        { event, detail -> events += event to detail }, { opened += it; if (it == "amber") error("no screen") }) { clock }

    /**
     * Drains in order, including tasks that earlier tasks queue.
     */
    private fun runIo() { while (queued.isNotEmpty()) queued.removeFirst()() }

    private fun signIn() { repository = standIns.signIn(context) }

    @Test
    fun purchaseReturnRefreshesAndEmitsOneReturnedEvent() {
        signIn()
        val bridge = controller()
        // A second open while one intent is live is refused and launches nothing.
        assertTrue(bridge.open("intent-1", "orbit"))
        assertFalse(bridge.open("intent-2", "orbit"))
        assertEquals(listOf("orbit"), opened)
        bridge.onPaused()
        // The member paid while away; only a verification after the return may show it.
        repository.catalog()
        val checkout = repository.createCheckout("pelrazo_monthly")
        standIns.pay(checkout.order!!.id)
        // Resuming masks the status as CHECKING until the queued verification has run.
        bridge.onResumed()
        assertEquals("CHECKING", bridge.status().getString("status"))
        runIo()
        // Exactly one returned purchase event is sent, and it carries the first intent's id.
        val returned = events.filter { it.first == VipVisualBridgeProtocol.PURCHASE_EVENT }
        assertEquals(1, returned.size)
        assertEquals("returned", returned.single().second.getString("result"))
        assertEquals("intent-1", returned.single().second.getString("intentId"))
        assertEquals("VERIFIED_ACTIVE", bridge.status().getString("status"))
        assertTrue(bridge.status().getBoolean("hasVerifiedAccess"))
        // A later pause and resume sends no second event, since the intent has finished.
        bridge.onPaused(); bridge.onResumed()
        assertEquals(1, events.count { it.first == VipVisualBridgeProtocol.PURCHASE_EVENT })
    }

    @Test
    fun refreshesAreTwoSecondsApartAndStatusIsMaskedWhileOneRuns() {
        signIn()
        // The bridge's own refresh still queues a verification after the repository refreshed
        // directly.
        repository.refresh()
        val bridge = controller()
        bridge.refresh()
        assertEquals(1, queued.size)
        assertEquals("CHECKING", bridge.status().getString("status"))
        runIo()
        assertEquals("VERIFIED_INACTIVE", bridge.status().getString("status"))
        // Spacing is measured from the last bridge refresh.
        clock += 1_999
        bridge.refresh()
        assertTrue(queued.isEmpty())
        clock += 1
        bridge.refresh()
        assertEquals(1, queued.size)
    }

    @Test
    fun invalidOpensAndAFailedLaunchAreRefused() {
        signIn()
        val bridge = controller()
        // All three are refused: an id with a space, an unknown screen name, and a screen whose
        // launch throws. Only the failed launch emits an event, unavailable.
        assertFalse(bridge.open("bad intent", "orbit"))
        assertFalse(bridge.open("intent", "unknown"))
        assertFalse(bridge.open("intent", "amber"))
        assertEquals("unavailable", events.single().second.getString("result"))
        // The failed launch left no live intent, so a valid open succeeds.
        assertTrue(bridge.open("intent", "orbit"))
    }

    @Test
    fun signedOutReturnFinishesAtOnceAndDestroyStopsEverything() {
        // Not signed in, so the return finishes at once without io work and reports SIGNED_OUT.
        repository = SubscriptionRepository.get(context)
        val bridge = controller()
        assertTrue(bridge.open("intent", "vinyl"))
        bridge.onPaused(); bridge.onResumed()
        assertTrue(queued.isEmpty())
        assertEquals("SIGNED_OUT", events.last { it.first == VipVisualBridgeProtocol.PURCHASE_EVENT }.second.getJSONObject("snapshot").getString("status"))
        // After destroy, publish, refresh and open send nothing, and open is refused.
        bridge.destroy()
        assertEquals("UNAVAILABLE", bridge.status().getString("status"))
        val before = events.size
        bridge.publish(); bridge.refresh()
        assertFalse(bridge.open("again", "vinyl"))
        assertEquals(before, events.size)
        hostAlive = false
        assertEquals("UNAVAILABLE", controller().status().getString("status"))
    }
}
