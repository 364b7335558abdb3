/*
 * Turns player lifecycle, consent and initialization events into an ordered list of analytics
 * commands that the caller runs in the order given. Events from other activities or from non-main
 * processes are ignored. The first eligible resume emits INIT. A PAGE_START follows only after
 * onInitializationResult(true) reports success. Revoking consent after INIT, or a failure, blocks
 * this instance for good. Blocking closes any open page and emits DISABLE once.
 */
package com.pelrazo.app.analytics

internal class AnalyticsSessionPolicy {
    enum class Command {
        INIT,
        PAGE_START,
        PAGE_END,
        DISABLE
    }

    /**
     * At most one page is open at a time; every PAGE_START is matched by a PAGE_END before the
     * next one.
     */
    private var activePageHostId: Int? = null
    private var resumedPlayerHostId: Int? = null
    /**
     * Set with the first INIT and never cleared, so one instance emits INIT at most once.
     */
    private var initializationAttempted = false
    /**
     * Keeps DISABLE from being emitted twice when several failures or revocations arrive.
     */
    private var disableIssued = false

    var initializationPending = false
        private set

    var initialized = false
        private set

    var initializationFailed = false
        private set

    /**
     * Never reset, so once blocked, no command other than PAGE_END can come from this instance
     * again.
     */
    var blockedUntilRestart = false
        private set

    var consentGranted = false
        private set

    val pageActive: Boolean
        get() = activePageHostId != null

    val playerResumed: Boolean
        get() = resumedPlayerHostId != null

    fun onPlayerResumed(
        hostId: Int,
        analyticsConsent: Boolean,
        isMainProcess: Boolean = true
    ): List<Command> = onActivityResumed(
        hostId = hostId,
        isPlayerActivity = true,
        analyticsConsent = analyticsConsent,
        isMainProcess = isMainProcess
    )

    fun onActivityResumed(
        hostId: Int,
        isPlayerActivity: Boolean,
        analyticsConsent: Boolean,
        isMainProcess: Boolean = true
    ): List<Command> {
        if (!isMainProcess || !isPlayerActivity) return emptyList()
        val commands = mutableListOf<Command>()
        // With page 1 open, resuming host 2 yields [PAGE_END, PAGE_START], ending the old page
        // before starting the new one.
        if (activePageHostId != null && activePageHostId != hostId) {
            endPage(commands)
        }
        resumedPlayerHostId = hostId
        updateConsent(analyticsConsent, commands)
        beginIfEligible(commands)
        return commands
    }

    fun onPlayerPaused(hostId: Int): List<Command> {
        // A late pause from an older host leaves the newer host's resume and page untouched.
        if (resumedPlayerHostId == hostId) {
            resumedPlayerHostId = null
        }
        val commands = mutableListOf<Command>()
        if (activePageHostId == hostId) {
            endPage(commands)
        }
        return commands
    }

    fun onPlayerDestroyed(hostId: Int): List<Command> = onPlayerPaused(hostId)

    fun onConsentChanged(analyticsConsent: Boolean): List<Command> {
        val commands = mutableListOf<Command>()
        updateConsent(analyticsConsent, commands)
        beginIfEligible(commands)
        return commands
    }

    fun onInitializationResult(success: Boolean): List<Command> {
        // Results that arrive after a block has cleared the pending flag are dropped.
        if (!initializationPending) return emptyList()
        initializationPending = false
        if (!success) return onFatalFailure()
        if (blockedUntilRestart || !consentGranted) return emptyList()

        initialized = true
        val commands = mutableListOf<Command>()
        beginIfEligible(commands)
        return commands
    }

    fun onFatalFailure(): List<Command> {
        val commands = mutableListOf<Command>()
        initializationFailed = true
        blockCurrentProcess(commands)
        return commands
    }

    private fun updateConsent(value: Boolean, commands: MutableList<Command>) {
        consentGranted = value
        // Revoking consent before any INIT only records it; later consent can still start
        // analytics.
        if (value || !initializationAttempted) {
            return
        }
        blockCurrentProcess(commands)
    }

    private fun beginIfEligible(commands: MutableList<Command>) {
        val hostId = resumedPlayerHostId ?: return
        if (!consentGranted || blockedUntilRestart) return
        if (!initializationAttempted) {
            initializationAttempted = true
            initializationPending = true
            commands += Command.INIT
            return
        }
        if (!initialized || initializationPending || activePageHostId != null) {
            return
        }
        activePageHostId = hostId
        commands += Command.PAGE_START
    }

    private fun endPage(commands: MutableList<Command>) {
        if (activePageHostId == null) return
        activePageHostId = null
        commands += Command.PAGE_END
    }

    private fun blockCurrentProcess(commands: MutableList<Command>) {
        endPage(commands)
        blockedUntilRestart = true
        initializationPending = false
        initialized = false
        // DISABLE is sent only if INIT was issued, since there is nothing to disable otherwise.
        if (initializationAttempted && !disableIssued) {
            disableIssued = true
            commands += Command.DISABLE
        }
    }
}
