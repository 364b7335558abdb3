/*
 * Holds the phone login screen's inputs and current operation, and decides when sending a code or
 * logging in is allowed. A request runs begin, then receivedChallenge or retryAfter, then
 * finishRequest. Challenge timing lives in a PhoneChallengeState keyed by normalized phone plus
 * agreement version, so editing the phone or changing the version drops a stale challenge.
 */
package com.pelrazo.app.billing

class PhoneLoginFormState(private val elapsedMs: () -> Long) {
  enum class Operation { IDLE, CONNECTING, SENDING, VERIFYING }
  var phone: String = ""
    private set
  var code: String = ""
    private set
  var agreed: Boolean = false
    private set
  var available: Boolean = false
    private set
  var agreementVersion: String = ""
    private set
  var operation: Operation = Operation.IDLE
    private set
  private val challenge = PhoneChallengeState(elapsedMs)
  private var verifyRetryAt: Long = 0L
  private var destroyed = false
  /**
   * Returns true when the edit dropped the challenge; a phone that no longer normalizes gives a
   * null identity and also drops it.
   */
  fun editPhone(value: String): Boolean { if (destroyed) return false; phone = value; return challenge.invalidateIfIdentityChanged(identity(normalizedPhone, agreementVersion)) }
  /**
   * True only for a changed code that can now be submitted.
   */
  fun editCode(value: String): Boolean { if (destroyed) return false; val changed = value != code; code = value; return changed && canSubmitLogin }
  fun agree(value: Boolean) { if (!destroyed) agreed = value }
  /**
   * The first version received never counts as a change; a later, different one revokes agreement
   * and clears the challenge.
   */
  fun service(ready: Boolean, version: String): Boolean { if (destroyed) return false; val changed = agreementVersion.isNotEmpty() && agreementVersion != version; if (changed) { agreed = false; challenge.clear() }; agreementVersion = version; available = ready; return changed }
  fun requireAgreementAgain() { if (destroyed) return; agreed = false; available = false; challenge.clear() }
  /**
   * CONNECTING needs only an idle form.
   */
  fun begin(value: Operation): Boolean { if (destroyed || busy || value == Operation.IDLE) return false; if (value == Operation.SENDING && !canSend) return false; if (value == Operation.VERIFYING && !canLogin) return false; operation = value; return true }
  fun finishRequest() { if (!destroyed) operation = Operation.IDLE }
  // The challenge lifetime is shortened by the time the request took.
  fun receivedChallenge(value: PhoneChallenge, validitySeconds: Int, requestedPhone: String, requestedAgreement: String, startedAt: Long): Boolean { if (destroyed) return false; val remainingLifetime = validitySeconds - ((elapsedMs() - startedAt).coerceAtLeast(0L) + 999L) / 1_000L; challenge.accept(value, remainingLifetime.coerceAtLeast(1L).coerceAtMost(3_600L).toInt(), identity(requestedPhone, requestedAgreement)); if (remainingLifetime > 0L && requestedAgreement == agreementVersion && !challenge.invalidateIfIdentityChanged(identity(normalizedPhone, agreementVersion))) return true; challenge.clear(); return false }
  fun retryAfter(seconds: Int, verification: Boolean = false) { if (!destroyed) { challenge.retryAfter(seconds); if (verification) verifyRetryAt = maxOf(verifyRetryAt, elapsedMs() + seconds.coerceIn(1, 86_400) * 1_000L) } }
  fun invalidateChallenge() { if (!destroyed) challenge.clear() }
  fun destroy() { destroyed = true; phone = ""; code = ""; agreed = false; available = false; agreementVersion = ""; operation = Operation.IDLE; verifyRetryAt = 0L; challenge.destroy() }
  val normalizedPhone: String? get() = PhoneOtpPolicy.normalizePhone(phone)
  val busy: Boolean get() = operation != Operation.IDLE
  val currentChallenge: PhoneChallenge? get() = challenge.challenge
  val remainingSeconds: Int get() = challenge.remainingSeconds()
  val hasUsableChallenge: Boolean get() = !destroyed && challenge.canVerify()
  val canSend: Boolean get() = !destroyed && !busy && available && normalizedPhone != null && remainingSeconds == 0
  /**
   * Rounded up to whole seconds and, unlike the resend timer, not capped.
   */
  val loginRetrySeconds: Int get() = (((verifyRetryAt - elapsedMs()).coerceAtLeast(0L) + 999L) / 1_000L).toInt()
  val canSubmitLogin: Boolean get() = !destroyed && !busy && available && normalizedPhone != null && hasUsableChallenge && PhoneOtpPolicy.validCode(code) && loginRetrySeconds == 0
  /**
   * Agreement is checked only here, so canSubmitLogin can be true before the user agrees.
   */
  val canLogin: Boolean get() = canSubmitLogin && agreed
  private fun identity(phone: String?, version: String): String? = phone?.let { "login:$version:$it" }
}
