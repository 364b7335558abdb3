/*
 * Server-reported phone login settings, usable only when every policy check below passes.
 */
package com.pelrazo.app.billing

data class PhoneAuthCapabilities(
  val sms: SmsAuthCapabilities,
  val agreementVersion: String,
  val termsUrl: String,
  val privacyUrl: String,
  val autoRegister: Boolean,
) {
  /**
   * All five must hold, so any agreement version mismatch disables phone login.
   */
  val available: Boolean get() = sms.available && autoRegister && agreementVersion == PhoneAuthPolicy.AGREEMENT_VERSION && PhoneAuthPolicy.legalUrl(termsUrl) && PhoneAuthPolicy.legalUrl(privacyUrl)
}
