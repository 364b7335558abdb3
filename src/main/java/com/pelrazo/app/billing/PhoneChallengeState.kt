/*
 * Tracks one phone-code challenge with separate resend and validity deadlines, taken from an
 * injected millisecond clock. clear drops the challenge but keeps the resend deadline; destroy
 * also zeroes that deadline and turns later calls into no-ops.
 */
package com.pelrazo.app.billing

class PhoneChallengeState(private val elapsedMs: () -> Long) {
  var challenge: PhoneChallenge? = null
    private set
  private var resendAt: Long = 0L
  private var validUntil: Long = 0L
  private var identity: String? = null
  private var destroyed = false
  private var lastElapsed = elapsedMs()
  fun accept(value: PhoneChallenge, validitySeconds: Int, forIdentity: String? = null) {
    if (destroyed) return
    val now = elapsedMs()
    challenge = value
    identity = forIdentity
    // Cooldowns are clamped to 1 s–1 day and validity to 1 s–1 hour, so a resendAfterSeconds of 0
    // still waits one second.
    resendAt = now + value.resendAfterSeconds.coerceIn(1, 86_400) * 1_000L
    validUntil = now + validitySeconds.coerceIn(1, 3_600) * 1_000L
    lastElapsed = now
  }
  fun retryAfter(seconds: Int) {
    if (destroyed) return
    // Only ever extends the cooldown, never shortens it.
    resendAt = maxOf(resendAt, elapsedMs() + seconds.coerceIn(1, 86_400) * 1_000L)
  }
  // A clock that went backwards drops the challenge and resets the timers.
  fun remainingSeconds(): Int { val now = elapsedMs(); if (now < lastElapsed) { challenge = null; resendAt = now; validUntil = now }; lastElapsed = now; if (destroyed) return 0; return (((resendAt - now).coerceAtLeast(0L) + 999L) / 1_000L).coerceAtMost(86_400L).toInt() }
  /**
   * Runs remainingSeconds first so a backwards clock clears the challenge before the check.
   */
  fun canVerify(): Boolean { remainingSeconds(); return !destroyed && challenge != null && elapsedMs() < validUntil }
  /**
   * With no recorded identity, the challenge is never invalidated here.
   */
  fun invalidateIfIdentityChanged(currentIdentity: String?): Boolean { if (challenge != null && identity != null && currentIdentity != identity) { clear(); return true }; return false }
  fun clear() { challenge = null; identity = null; validUntil = 0L }
  fun destroy() { clear(); destroyed = true; resendAt = 0L }
}
