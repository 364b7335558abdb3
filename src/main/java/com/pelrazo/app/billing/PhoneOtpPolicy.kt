/*
 * Validation rules for mainland China mobile numbers, six-digit codes, challenge ids and masked
 * phones.
 */
package com.pelrazo.app.billing

object PhoneOtpPolicy {
  /**
   * Trims the input, then adds +86 unless it is already there; inner spaces or dashes make the
   * number invalid.
   */
  fun normalizePhone(value: String): String? { val raw = value.trim(); val candidate = if (raw.startsWith("+86")) raw else "+86$raw"; return if (candidate.matches(Regex("\\+861[3-9][0-9]{9}"))) candidate else null }
  fun validCode(value: String): Boolean = value.matches(Regex("[0-9]{6}"))
  fun validChallengeId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9_-]{16,160}"))
  fun validMaskedPhone(value: String): Boolean = value.matches(Regex("\\+86 1[3-9][0-9]\\*{4}[0-9]{4}"))
}
