/*
 * Classifies a navigation target; BLOCKED is the fallback for anything unrecognised.
 */
package com.pelrazo.app.billing

internal enum class CheckoutDestination {
  OWN_PAGE,
  WECHAT_GATEWAY,
  WECHAT_APP,
  BLOCKED,
}
