/*
 * Bridges the player activity's lifecycle and user actions to the analytics SDK, gated by consent,
 * process and configuration checks. Lifecycle callbacks hop to the main thread, feed events to an
 * AnalyticsSessionPolicy, and run the commands it returns (init, page start, page end, disable)
 * through execute, which may loop back into the policy with results or failures. All mutable state
 * is touched only on the main thread. After each change an immutable Diagnostics snapshot is
 * published so diagnostics can report state from any thread. configure must run before the first
 * successful initialization gate, since the app key and channel are frozen once the SDK has been
 * touched.
 */
package com.pelrazo.app.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

import java.io.File
import java.lang.ref.WeakReference

import org.json.JSONObject

internal object UmengAnalytics {
    const val CHANNEL = "3dm-pay"

    private const val TAG = "PelrazoAnalytics"
    private const val PLAYER_ACTIVITY = "com.pelrazo.app.LandscapeWebActivity"
    const val PLAYER_PAGE = "Pelrazo_Player"
    /**
     * These allowlists are checked on the caller's thread before any main-thread hop, so unknown
     * action, item or phase strings are dropped without posting work.
     */
    private val visualActions = setOf("catalog_view", "preview", "unlock_click", "apply")
    private val visualItems = setOf("catalog", "aurora", "amber", "cosmos", "requiem", "topography")
    private val visualPhases = setOf("loading", "ready", "shown", "rewarded", "closed", "failed", "cancelled", "busy")

    private val mainHandler = Handler(Looper.getMainLooper())
    private val policy = AnalyticsSessionPolicy()
    private var applicationContext: Context? = null
    private var configuredAppKey: String = ""
    private var configuredChannel = CHANNEL
    private var consentProvider: (Context) -> Boolean = AnalyticsConsent::isEnabled
    /**
     * Set once initialization passes its gate and stays true. From then on configure cannot change
     * key or channel, and endPage and disable only reach the SDK while it is true.
     */
    private var sdkTouched = false
    private var initializationReturned = false
    private var sdkInitStatus = false
    private var sdkConfigurationMatches = false
    /**
     * Only ever flips to false. Once false, validConfiguration and recordVisualEvent both refuse
     * for the rest of the process.
     */
    private var configurationMatchesInitial = true
    private var lastFailureOperation: String? = null
    /**
     * These record that the matching SDK boundary call was attempted, even if it threw, so endPage
     * knows which closing calls to pair with it.
     */
    private var pageBoundaryAttempted = false
    private var sessionBoundaryAttempted = false
    private var foregroundHost = WeakReference<Activity>(null)
    private var pageHost = WeakReference<Activity>(null)

    /**
     * Volatile because diagnostics may read this from any thread while publishDiagnostics replaces
     * it on the main thread.
     */
    @Volatile
    private var diagnosticsSnapshot = Diagnostics()

    fun configure(
        appKey: String,
        channel: String = CHANNEL,
        consentProvider: (Context) -> Boolean = AnalyticsConsent::isEnabled
    ) = onMain {
        // Reconfiguring with the same key and channel after the SDK is touched changes nothing.
        // Different values mark the mismatch and feed a fatal failure to the policy. Before the
        // SDK is touched, the new values simply replace the old ones.
        if (sdkTouched && (appKey != configuredAppKey || channel != configuredChannel)) {
            configurationMatchesInitial = false
            execute(policy.onFatalFailure())
        } else if (!sdkTouched) {
            configuredAppKey = appKey
            configuredChannel = channel
            this.consentProvider = consentProvider
        }
        publishDiagnostics()
    }

    fun onPlayerResumed(activity: Activity) = withHost(activity) { host ->
        if (host.isFinishing || host.isDestroyed || !host.isPlayerActivity()) return@withHost
        // The application context is stored before the process check, so it is set even when the
        // call stops for a secondary process.
        applicationContext = host.applicationContext
        val mainProcess = host.isMainProcess()
        if (!mainProcess) return@withHost
        foregroundHost = WeakReference(host)
        // System.identityHashCode identifies this activity instance to the policy, so pause and
        // destroy from an older instance can be told apart from the current one.
        execute(policy.onPlayerResumed(System.identityHashCode(host), host.hasConsent(), mainProcess))
        publishDiagnostics()
    }

    fun onPlayerPaused(activity: Activity) = withHost(activity) { host ->
        if (!host.isPlayerActivity()) return@withHost
        execute(policy.onPlayerPaused(System.identityHashCode(host)))
        // The reference is cleared only if it still points at this instance, so a late pause from
        // an old activity does not drop a newer one that has already resumed.
        if (foregroundHost.get() === host) foregroundHost.clear()
        publishDiagnostics()
    }

    fun onConsentChanged(activity: Activity) = withHost(activity) { host ->
        if (!host.isPlayerActivity() || !host.isMainProcess()) return@withHost
        applicationContext = host.applicationContext
        execute(policy.onConsentChanged(host.hasConsent()))
        publishDiagnostics()
    }

    fun onHostDestroyed(activity: Activity) = withHost(activity) { host ->
        if (!host.isPlayerActivity()) return@withHost
        execute(policy.onPlayerDestroyed(System.identityHashCode(host)))
        if (foregroundHost.get() === host) foregroundHost.clear()
        if (pageHost.get() === host) pageHost.clear()
        publishDiagnostics()
    }

    fun recordVisualUi(activity: Activity, action: String, item: String) {
        if (action !in visualActions || item !in visualItems) return
        withHost(activity) { host ->
            if (!policy.pageActive || foregroundHost.get() !== host) return@withHost
            recordVisualEvent(host, "mr_visual_ui", mapOf("action" to action, "item" to item))
        }
    }

    fun recordVisualAd(activity: Activity, phase: String) {
        if (phase !in visualPhases) return
        // Ad phases skip the page and foreground check; only the gates inside recordVisualEvent
        // apply.
        withHost(activity) { host ->
            recordVisualEvent(host, "mr_visual_ad", mapOf("phase" to phase))
        }
    }

    fun diagnostics(context: Context): JSONObject {
        // The volatile field is read once, so all snapshot-backed keys come from the same publish.
        // The consent, decision and process keys are computed live from the passed context.
        val snapshot = diagnosticsSnapshot
        return JSONObject().apply {
            put("configured", snapshot.configured)
            put("channel", snapshot.channel)
            put("channelMatchesExpected", snapshot.channelMatchesExpected)
            put("appKeyFormatValid", snapshot.appKeyFormatValid)
            put("configurationMatchesInitial", snapshot.configurationMatchesInitial)
            put("initialized", snapshot.initialized)
            put("initializationPending", snapshot.initializationPending)
            put("initializationReturned", snapshot.initializationReturned)
            put("sdkInitStatus", snapshot.sdkInitStatus)
            put("sdkConfigurationMatches", snapshot.sdkConfigurationMatches)
            put("initializationFailed", snapshot.initializationFailed)
            put("pageActive", snapshot.pageActive)
            put("playerResumed", snapshot.playerResumed)
            put("enabledForSession", snapshot.consentGranted)
            put("enabled", context.hasConsent())
            put("storedDecision", AnalyticsConsent.decision(context).name)
            put(
                "enablementSource",
                if (AnalyticsConsent.decision(context) == AnalyticsConsent.Decision.UNSET) {
                    "product_default"
                } else {
                    "settings"
                }
            )
            put("blockedUntilRestart", snapshot.blockedUntilRestart)
            put("isMainProcess", isMainProcess(context))
            put("lastFailureOperation", snapshot.lastFailureOperation ?: JSONObject.NULL)
            put("pageName", PLAYER_PAGE)
            put("pageMode", "LEGACY_MANUAL")
        }
    }

    private fun execute(commands: List<AnalyticsSessionPolicy.Command>) {
        // Commands run in list order. Each handler may call execute again with commands from a
        // policy result, which nests before the remaining commands run.
        commands.forEach { command ->
            when (command) {
                AnalyticsSessionPolicy.Command.INIT -> initialize()
                AnalyticsSessionPolicy.Command.PAGE_START -> startPage()
                AnalyticsSessionPolicy.Command.PAGE_END -> endPage()
                AnalyticsSessionPolicy.Command.DISABLE -> disable()
            }
        }
    }

    private fun initialize() {
        val context = applicationContext
        val host = foregroundHost.get()
        // Any failed gate is reported to the policy as a failed initialization, without touching
        // the SDK.
        if (
            context == null ||
            host == null ||
            host.isFinishing ||
            host.isDestroyed ||
            !validConfiguration() ||
            !context.hasConsent() ||
            !isMainProcess(context)
        ) {
            lastFailureOperation = "initialization_gate"
            execute(policy.onInitializationResult(false))
            return
        }
        // This is set before the SDK call, so a throw during setup still counts as touched and
        // later disable or page-end handling will run.
        sdkTouched = true
        // Collection switches are turned off and manual page mode is chosen before preInit. The
        // policy grant is submitted only for an explicit ACCEPTED decision, not for UNSET with a
        // default-on consent provider.
        initializationReturned = sdkCall("initialize") {
            UMConfigure.setLogEnabled(false)
            UMConfigure.setProcessEvent(false)
            UMConfigure.enableImeiCollection(false)
            UMConfigure.enableImsiCollection(false)
            UMConfigure.enableIccidCollection(false)
            UMConfigure.enableWiFiMacCollection(false)
            UMConfigure.enableAplCollection(false)
            UMConfigure.enableInstallReferrerCollection(false)
            UMConfigure.enablePi(false)
            UMConfigure.enablePo(false)
            MobclickAgent.setCatchUncaughtExceptions(false)
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_MANUAL)
            UMConfigure.preInit(context, configuredAppKey, configuredChannel)
            if (AnalyticsConsent.decision(context) == AnalyticsConsent.Decision.ACCEPTED) {
                UMConfigure.submitPolicyGrantResult(context, true)
            }
            UMConfigure.init(context, configuredAppKey, configuredChannel, 1, null)
            // The init status and the SDK's stored key and channel are read back to confirm it
            // accepted exactly the configured values.
            sdkInitStatus = UMConfigure.getInitStatus()
            sdkConfigurationMatches = UMConfigure.sAppkey == configuredAppKey && UMConfigure.sChannel == configuredChannel
        }
        // If the block threw, sdkCall has already recorded "initialize". This branch covers a
        // block that returned normally but whose readback disagreed.
        if (initializationReturned && (!sdkInitStatus || !sdkConfigurationMatches)) {
            lastFailureOperation = "initialization_result"
        }
        // Success requires all three: no throw, a positive init status, and a matching key and
        // channel.
        execute(policy.onInitializationResult(initializationReturned && sdkInitStatus && sdkConfigurationMatches))
    }

    private fun startPage() {
        // If the policy is not in a page-worthy state, this returns quietly. A missing or unusable
        // host, or withdrawn consent, is treated as fatal instead.
        if (
            policy.blockedUntilRestart ||
            !policy.initialized ||
            !policy.pageActive
        ) return
        val host = foregroundHost.get()
        if (host == null || host.isDestroyed || host.isFinishing || !host.hasConsent()) {
            lastFailureOperation = "page_start_gate"
            execute(policy.onFatalFailure())
            return
        }
        pageHost = WeakReference(host)
        // Each flag is set just before its call. If onPageStart throws, sessionBoundaryAttempted
        // is already true, so endPage still sends onPause.
        val sessionStarted = sdkCall("page_start") {
            sessionBoundaryAttempted = true
            MobclickAgent.onResume(host)
            pageBoundaryAttempted = true
            MobclickAgent.onPageStart(PLAYER_PAGE)
        }
        if (!sessionStarted) execute(policy.onFatalFailure())
    }

    private fun recordVisualEvent(host: Activity, eventId: String, fixed: Map<String, String>) {
        // Every gate must pass. For example, an initialized policy with a positive sdkInitStatus
        // but configurationMatchesInitial false after a mismatched configure drops the event.
        if (!host.isPlayerActivity() ||
            host.isFinishing ||
            host.isDestroyed ||
            !host.hasConsent() ||
            !host.isMainProcess() ||
            !policy.initialized ||
            policy.blockedUntilRestart ||
            !sdkInitStatus ||
            !sdkConfigurationMatches ||
            !configurationMatchesInitial
        ) return

        sdkCall("visual_event") {
            MobclickAgent.onEvent(
                host.applicationContext,
                eventId,
                linkedMapOf("policy" to "visual_unlock_v2").apply {
                    putAll(fixed)
                }
            )
        }
        publishDiagnostics()
    }

    private fun endPage() {
        if (!sdkTouched) return
        // Falls back to the application context when the page host has been collected or was never
        // set.
        val context = pageHost.get() ?: applicationContext
        val pageStarted = pageBoundaryAttempted
        val sessionStarted = sessionBoundaryAttempted
        // The flags and the page host are cleared before the SDK calls, so a repeated PAGE_END
        // does not send the closing calls again.
        pageBoundaryAttempted = false
        sessionBoundaryAttempted = false
        pageHost.clear()
        // Short-circuiting means onPageEnd is sent only if onPageStart was attempted, and onPause
        // only if onResume was attempted and a context exists.
        val pageFailed = pageStarted && !sdkCall("page_end") {
            MobclickAgent.onPageEnd(PLAYER_PAGE)
        }
        val sessionFailed = sessionStarted && context != null && !sdkCall("session_pause") {
            MobclickAgent.onPause(context)
        }
        if (pageFailed || sessionFailed) {
            execute(policy.onFatalFailure())
        }
    }

    private fun disable() {
        // Nothing is sent if the SDK was never touched. The withdrawal needs a context, but
        // MobclickAgent.disable runs regardless.
        if (!sdkTouched) return
        val context = applicationContext
        if (context != null) {
            sdkCall("policy_withdrawal") { UMConfigure.submitPolicyGrantResult(context, false) }
        }
        sdkCall("disable") { MobclickAgent.disable() }
    }

    /**
     * Catches every Throwable, including errors. It records the operation name and logs only the
     * exception's class name, so callers can branch on the Boolean.
     */
    private fun sdkCall(operation: String, block: () -> Unit): Boolean =
        try {
            block()
            true
        } catch (error: Throwable) {
            lastFailureOperation = operation
            Log.w(TAG, "Analytics operation failed: $operation (${error.javaClass.simpleName})")
            false
        }

    private fun validConfiguration() =
        configuredAppKey.matches(Regex("[0-9a-fA-F]{24}")) &&
            configuredChannel == CHANNEL &&
            configurationMatchesInitial

    /**
     * A throwing consent provider counts as no consent.
     */
    private fun Context.hasConsent(): Boolean = try {
        consentProvider(applicationContext)
    } catch (_: Throwable) {
        false
    }

    private fun Activity.isPlayerActivity() = javaClass.name == PLAYER_ACTIVITY

    private fun Context.isMainProcess(): Boolean = isMainProcess(this)

    private fun isMainProcess(context: Context): Boolean = try {
        // API 28+ exposes the process name directly. Older versions read /proc/self/cmdline, whose
        // first NUL-terminated field is the process name. Any failure counts as not the main
        // process.
        val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            File("/proc/self/cmdline").readText().substringBefore('\u0000')
        }
        processName == context.packageName
    } catch (_: Throwable) {
        false
    }

    private inline fun withHost(activity: Activity, crossinline block: (Activity) -> Unit) {
        // Only a weak reference is captured, so a posted block does not keep the activity alive.
        // If it has been collected by run time, the block is skipped.
        val reference = WeakReference(activity)
        onMain { reference.get()?.let(block) }
    }

    private inline fun onMain(crossinline block: () -> Unit) {
        // On the main thread the block runs synchronously. From other threads it is posted and
        // runs later, in handler queue order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    private fun publishDiagnostics() {
        // Rebuilt from scratch on each publish, so readers never see a mix of old and new fields.
        diagnosticsSnapshot = Diagnostics(
            configured = validConfiguration(),
            channel = configuredChannel,
            channelMatchesExpected = configuredChannel == CHANNEL,
            appKeyFormatValid = configuredAppKey.matches(Regex("[0-9a-fA-F]{24}")),
            configurationMatchesInitial = configurationMatchesInitial,
            initialized = policy.initialized,
            initializationPending = policy.initializationPending,
            initializationReturned = initializationReturned,
            sdkInitStatus = sdkInitStatus,
            sdkConfigurationMatches = sdkConfigurationMatches,
            initializationFailed = policy.initializationFailed,
            pageActive = policy.pageActive,
            playerResumed = policy.playerResumed,
            consentGranted = policy.consentGranted,
            blockedUntilRestart = policy.blockedUntilRestart,
            lastFailureOperation = lastFailureOperation
        )
    }

    /**
     * The defaults match the object's initial state, so diagnostics before the first publish
     * report an unconfigured, uninitialized session.
     */
    private data class Diagnostics(
        val configured: Boolean = false,
        val channel: String = CHANNEL,
        val channelMatchesExpected: Boolean = true,
        val appKeyFormatValid: Boolean = false,
        val configurationMatchesInitial: Boolean = true,
        val initialized: Boolean = false,
        val initializationPending: Boolean = false,
        val initializationReturned: Boolean = false,
        val sdkInitStatus: Boolean = false,
        val sdkConfigurationMatches: Boolean = false,
        val initializationFailed: Boolean = false,
        val pageActive: Boolean = false,
        val playerResumed: Boolean = false,
        val consentGranted: Boolean = false,
        val blockedUntilRestart: Boolean = false,
        val lastFailureOperation: String? = null
    )
}
