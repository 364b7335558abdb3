/*
 * Talks HTTPS and JSON to the billing backend for the product catalog, SMS phone login, checkouts,
 * orders, entitlement, logout and account deletion. Every public call goes through request, which
 * may retry once, and then requestOnce, which sets up the connection, sends the body, caps the
 * response size and turns non-2xx statuses into PurchaseApiException codes. Each parsed response
 * is checked with require against PurchasePolicy, PhoneOtpPolicy or CheckoutNavigationPolicy, so
 * bad data fails as IllegalArgumentException or JSONException. Only the entitlement-bearing calls
 * convert those into one error code. The class keeps no mutable state, and each request opens and
 * disconnects its own connection.
 */
package com.pelrazo.app.billing

import java.io.ByteArrayOutputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject

/**
 * openConnection lets callers supply their own connection factory. The default casts
 * URL.openConnection, so a URL whose connection is not an HttpsURLConnection makes that cast throw
 * ClassCastException.
 */
class PurchaseApi(
    base: String,
    private val openConnection: (URL) -> HttpsURLConnection = {
        it.openConnection() as HttpsURLConnection
    }
) : PurchaseApiClient {
    // Construction throws IllegalArgumentException when PurchasePolicy.apiBaseUrl returns null;
    // the stored value is then prefixed to every request path.
    private val base = requireNotNull(PurchasePolicy.apiBaseUrl(base))

    override fun catalog(): PurchaseCatalog {
        val value = request("GET", "/v1/catalog")
        // Linked collections keep providers in the order the server sent them.
        val enabled = linkedSetOf<String>()
        val kinds = linkedMapOf<String, String>()
        val providers = value.getJSONArray("providers")
        for (index in 0 until providers.length()) {
            val item = providers.getJSONObject(index)
            val id = item.getString("id")
            // A provider counts as enabled only if PurchasePolicy.provider accepts its id and
            // enabled is true; its kind is recorded even when disabled, and a missing kind becomes
            // an empty string.
            if (PurchasePolicy.provider(id) && item.getBoolean("enabled")) enabled += id
            if (PurchasePolicy.provider(id)) kinds[id] = item.optString("kind")
        }
        val products = mutableListOf<SubscriptionProduct>()
        val rows = value.getJSONArray("products")
        for (index in 0 until rows.length()) {
            val item = rows.getJSONObject(index)
            val sku = item.getString("sku")
            // Unknown SKUs and explicitly disabled products are skipped quietly; a row with no
            // enabled field counts as enabled.
            if (!PurchasePolicy.SKUS.contains(sku) || !item.optBoolean("enabled", true)) continue
            val product = SubscriptionProduct(
                sku, item.getString("title").take(80), item.getString("currency"),
                item.getInt("amountMinor"), item.getString("period")
            )
            // Unlike skipped rows, one bad product aborts the whole catalog, for example a second
            // row with the same sku or an amountMinor of 0.
            require(
                product.currency == "CNY" && product.amountMinor > 0 &&
                    product.period in setOf("month", "year") &&
                    products.none { it.sku == sku }
            )
            products += product
        }
        // A missing or blank checkoutOrigin or checkoutPath becomes null.
        return PurchaseCatalog(
            products, value.getBoolean("configured"), enabled, kinds,
            value.optString("checkoutOrigin").takeIf { it.isNotBlank() },
            value.optString("checkoutPath").takeIf { it.isNotBlank() }
        )
    }

    override fun authCapabilities(): PhoneAuthCapabilities {
        val value = request("GET", "/v1/auth/capabilities")
        // Missing agreementVersion, termsUrl or privacyUrl become empty strings, and autoRegister
        // defaults to false.
        return PhoneAuthCapabilities(
            phoneCapabilities(value), value.optString("agreementVersion"),
            value.optString("termsUrl"), value.optString("privacyUrl"),
            value.optBoolean("autoRegister", false)
        )
    }

    override fun authCode(phone: String, agreementVersion: String): PhoneChallenge {
        // Sent without a token, with a fixed channel value.
        return phoneChallenge(request("POST", "/v1/auth/code", null, JSONObject()
            .put("phone", phone).put("agreementVersion", agreementVersion).put("channel", "3dm-pay")))
    }

    override fun authPhone(
        phone: String,
        challengeId: String,
        code: String,
        agreementVersion: String
    ): PurchaseSession {
        val value = request("POST", "/v1/auth/login", null, JSONObject()
            .put("phone", phone).put("challengeId", challengeId).put("code", code)
            .put("agreementVersion", agreementVersion))
        val account = value.getJSONObject("account")
        return PurchaseSession(
            value.getString("token"), value.getString("expiresAt"),
            account.getString("id"), account.getString("phoneMasked")
        ).also {
            // These checks run after the session is built; a token outside 16 to 8192 URL-safe
            // characters throws IllegalArgumentException to the caller.
            require(Regex("[A-Za-z0-9._~-]{16,8192}").matches(it.token))
            require(PurchasePolicy.validTimestamp(it.expiresAt))
            require(PhoneOtpPolicy.validMaskedPhone(it.phoneMasked))
        }
    }

    override fun createCheckout(token: String, sku: String, idempotencyKey: String): NativeCheckout {
        val value = request("POST", "/v1/checkouts", token, JSONObject()
            .put("sku", sku).put("idempotencyKey", idempotencyKey))
        return NativeCheckout(
            value.getString("checkoutId"), value.getString("checkoutUrl"),
            value.getString("expiresAt"), value.optJSONObject("order")?.let(::order)
        ).also {
            require(CheckoutNavigationPolicy.validCheckoutId(it.id))
            require(PurchasePolicy.validTimestamp(it.expiresAt))
        }
    }

    override fun checkCheckout(token: String, id: String): CheckedCheckout {
        // The id is checked before it is put into the URL path.
        require(CheckoutNavigationPolicy.validCheckoutId(id))
        return entitlementResponse {
            val value = request("GET", "/v1/checkouts/$id", token)
            CheckedCheckout(
                value.getString("checkoutId"), value.optJSONObject("order")?.let(::order),
                entitlement(value.getJSONObject("entitlement"))
            ).also { require(it.id == id) }
        }
    }

    override fun create(token: String, pending: PendingPurchase): CreatedPurchase {
        // The provider and SKU are checked before any network call.
        require(PurchasePolicy.provider(pending.provider) && pending.sku in PurchasePolicy.SKUS)
        val value = request("POST", "/v1/orders", token, JSONObject()
            .put("sku", pending.sku).put("provider", pending.provider)
            .put("idempotencyKey", pending.key))
        // The payment object is passed on unparsed, and is null when absent.
        return CreatedPurchase(value.getJSONObject("order").let(::order), value.optJSONObject("payment"))
    }

    override fun check(token: String, id: String): CheckedPurchase {
        require(PurchasePolicy.validOrderId(id))
        return entitlementResponse {
            val value = request("GET", "/v1/orders/$id", token)
            CheckedPurchase(value.getJSONObject("order").let(::order),
                entitlement(value.getJSONObject("entitlement")),
                value.optJSONObject("payment")).also { require(it.order.id == id) }
        }
    }

    override fun entitlement(token: String): ServerEntitlement =
        entitlementResponse { entitlement(request("GET", "/v1/entitlement", token)) }

    override fun logout(token: String) {
        // The response body is ignored, but error statuses still throw.
        request("DELETE", "/v1/session", token)
    }

    override fun deleteAccount(token: String) {
        request("POST", "/v1/account/delete", token, JSONObject().put("confirmation", "DELETE"))
    }

    // Malformed or invalid server payloads surface as a single billing error code.
    private fun <T> entitlementResponse(block: () -> T): T {
        // Only checkCheckout, check and entitlement go through here; other calls let JSONException
        // and IllegalArgumentException reach the caller unchanged.
        return try {
            block()
        } catch (e: JSONException) {
            throw PurchaseApiException("INVALID_ENTITLEMENT_RESPONSE")
        } catch (e: IllegalArgumentException) {
            throw PurchaseApiException("INVALID_ENTITLEMENT_RESPONSE")
        }
    }

    private fun request(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null
    ): JSONObject {
        // attempt counts failed tries, so requestOnce runs at most twice.
        var attempt = 0
        while (attempt < 2) {
            try {
                return requestOnce(method, path, token, body)
            } catch (error: Throwable) {
                // PurchaseTransportPolicy.canRetry decides from method, path, attempt index and
                // error, including PurchaseApiException thrown for HTTP errors.
                if (!PurchaseTransportPolicy.canRetry(method, path, attempt, error)) throw error
                BillingNetworkDiagnostics.record(path, "retry", attempt + 1, error = error)
                attempt += 1
                // This blocks the calling thread for 250 ms before the second try.
                Thread.sleep(250)
            }
        }
        throw IllegalStateException("Unreachable transport state")
    }

    private fun requestOnce(
        method: String,
        path: String,
        token: String? = null,
        body: JSONObject? = null
    ): JSONObject {
        val startedAt = System.nanoTime()
        // The URL is plain concatenation of the base and path.
        val connection = openConnection(URL("$base$path"))
        try {
            connection.requestMethod = method
            // Redirects are not followed; a 3xx status becomes REDIRECT_REFUSED below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.useCaches = false
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("X-Pelrazo-Session-Renewal", "1")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                // Content-Length is the UTF-8 byte count, not the character count; a Chinese
                // character counts as three bytes.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            // Reading responseCode sends the request and waits for the status.
            val code = connection.responseCode
            BillingNetworkDiagnostics.record(
                path,
                "http",
                code,
                (System.nanoTime() - startedAt) / 1_000_000
            )
            // A 401 on an authenticated call fails before the body is read, so any
            // retryAfterSeconds in it is ignored.
            if (code == 401 && token != null) {
                throw PurchaseApiException("SESSION_EXPIRED")
            }
            if (code in 300..399) throw PurchaseApiException("REDIRECT_REFUSED")
            // contentLengthLong is -1 when unknown, which passes this check and leaves the read
            // loop to enforce the cap.
            val reported = connection.contentLengthLong
            if (reported > MAX_BYTES) throw PurchaseApiException("RESPONSE_TOO_LARGE")
            // errorStream may be null, in which case output stays empty.
            val input = if (code in 200..299) connection.inputStream else connection.errorStream
            val output = ByteArrayOutputStream()
            // Read with a hard cap, independent of the reported content length.
            if (input != null) input.use { stream ->
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The check runs before writing. With 130,000 bytes held, a further 4,096-byte
                    // read gives 134,096, which exceeds 131,072 and throws.
                    if (output.size() + read > MAX_BYTES) throw PurchaseApiException("RESPONSE_TOO_LARGE")
                    output.write(buffer, 0, read)
                }
            }
            if (code !in 200..299) {
                // An unparsable error body yields null, so the code falls back to SESSION_EXPIRED
                // for a 401 and to REQUEST_FAILED otherwise.
                val error = runCatching { JSONObject(output.toString("UTF-8")) }.getOrNull()
                val envelope = error?.optJSONObject("error")
                // The code is cut to 80 characters, and retryAfterSeconds is kept only between 1
                // and 86,400; otherwise it is null.
                throw PurchaseApiException(
                    envelope?.optString("code").orEmpty()
                        .ifBlank { if (code == 401) "SESSION_EXPIRED" else "REQUEST_FAILED" }
                        .take(80),
                    envelope?.optInt("retryAfterSeconds", 0)?.takeIf { it in 1..86_400 }
                )
            }
            // An empty 2xx body becomes an empty JSONObject; a non-empty body that is not JSON
            // throws JSONException.
            return if (output.size() == 0) JSONObject() else JSONObject(output.toString("UTF-8"))
        } catch (error: Throwable) {
            // Every failure, including the PurchaseApiException thrown above, is recorded with its
            // duration and then rethrown.
            BillingNetworkDiagnostics.record(
                path,
                "failure",
                elapsedMs = (System.nanoTime() - startedAt) / 1_000_000,
                error = error
            )
            throw error
        } finally {
            // The connection is disconnected on both success and failure.
            connection.disconnect()
        }
    }

    // A missing field throws JSONException, and an out-of-policy value throws
    // IllegalArgumentException.
    private fun order(json: JSONObject): PurchaseOrder = PurchaseOrder(
        json.getString("id"), json.getString("sku"), json.getString("provider"),
        json.getString("status"), json.getInt("amountMinor"), json.getString("currency")
    ).also {
        require(
            PurchasePolicy.validOrderId(it.id) && it.sku in PurchasePolicy.SKUS &&
                PurchasePolicy.provider(it.provider) &&
                it.status in setOf("pending", "paid", "closed", "refunded") &&
                it.currency == "CNY" && it.amountMinor > 0
        )
    }

    private fun entitlement(json: JSONObject): ServerEntitlement = ServerEntitlement(
        json.getBoolean("active"),
        if (json.isNull("expiresAt")) null else json.optString("expiresAt").takeIf { it.isNotBlank() },
        json.optJSONObject("pendingOrder")?.let(::order),
        json.getString("accountId"),
        json.getString("serverTime"),
        if (json.isNull("accessValidUntil")) null else json.getString("accessValidUntil"),
        if (json.has("sessionExpiresAt")) json.getString("sessionExpiresAt") else null
    )

    private fun phoneCapabilities(json: JSONObject): SmsAuthCapabilities {
        val countries = json.getJSONArray("supportedCountryCodes")
        return SmsAuthCapabilities(
            enabled = json.getBoolean("enabled"),
            countryCodes = List(countries.length()) { countries.getString(it) },
            codeLength = json.getInt("codeLength"),
            expiresInSeconds = json.getInt("expiresInSeconds"),
            resendAfterSeconds = json.getInt("resendAfterSeconds")
        ).also {
            // Only six-digit codes are accepted.
            require(it.codeLength == 6)
            require(it.expiresInSeconds in 1..3_600)
            require(it.resendAfterSeconds in 1..86_400)
        }
    }

    private fun phoneChallenge(json: JSONObject): PhoneChallenge {
        // If the server did not accept the request, this throws before any other field is read.
        require(json.getBoolean("accepted"))
        return PhoneChallenge(
            json.getString("challengeId"),
            json.getString("expiresAt"),
            json.getInt("resendAfterSeconds"),
            if (json.isNull("phoneMasked")) null
            else json.optString("phoneMasked").take(32)
        ).also {
            require(PhoneOtpPolicy.validChallengeId(it.id))
            require(PurchasePolicy.validTimestamp(it.expiresAt))
            require(it.resendAfterSeconds in 1..86_400)
        }
    }

    companion object {
        /**
         * 131,072 bytes is 128 KiB, the limit on both the reported length and the bytes actually
         * read.
         */
        private const val MAX_BYTES = 131_072
    }
}
