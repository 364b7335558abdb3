/*
 * Calls to the purchase and phone-account backend: catalog, purchase and checkout creation and
 * polling, entitlement, phone login, account deletion and logout. The @Throws markers declare
 * JSONException or PurchaseApiException as checked failures for Java callers; Kotlin callers are
 * not forced to catch them.
 */
package com.pelrazo.app.billing

import org.json.JSONException

interface PurchaseApiClient {
  /**
   * deleteAccount throws IllegalStateException unless an implementation overrides it.
   */
  fun catalog(): PurchaseCatalog; @Throws(JSONException::class) fun create(token: String, pending: PendingPurchase): CreatedPurchase; @Throws(PurchaseApiException::class) fun check(token: String, id: String): CheckedPurchase; @Throws(JSONException::class) fun createCheckout(token: String, sku: String, idempotencyKey: String): NativeCheckout; @Throws(PurchaseApiException::class) fun checkCheckout(token: String, id: String): CheckedCheckout; @Throws(PurchaseApiException::class) fun entitlement(token: String): ServerEntitlement; fun authCapabilities(): PhoneAuthCapabilities; @Throws(JSONException::class) fun authCode(phone: String, agreementVersion: String): PhoneChallenge; @Throws(JSONException::class) fun authPhone(phone: String, challengeId: String, code: String, agreementVersion: String): PurchaseSession; @Throws(JSONException::class) fun deleteAccount(token: String) { error("ACCOUNT_DELETE_UNAVAILABLE") }; fun logout(token: String)
}
