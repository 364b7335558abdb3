/*
 * Holds the accepted agreement version, validates legal links, and builds identity keys that pair
 * a phone with an agreement.
 */
package com.pelrazo.app.billing

import java.net.URI

object PhoneAuthPolicy {
  const val AGREEMENT_VERSION = "pelrazo-account-v1-20261019"
  /**
   * Any URI parse error yields false, and a port of -1 means none was given.
   */
  fun legalUrl(value: String): Boolean = runCatching {
    val uri = URI(value)
    value.length <= 2048 && uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.rawUserInfo == null && uri.rawFragment == null && uri.port.let { it == -1 || it in 1..65535 }
  }.getOrDefault(false)
  fun identity(phone: String, agreement: String): String? = PhoneOtpPolicy.normalizePhone(phone)?.let { "login:$agreement:$it" }
}
