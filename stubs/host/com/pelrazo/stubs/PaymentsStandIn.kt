/*
 * Stand-in for the payments backend (no such server can be had here). It keeps accounts,
 * sessions, SMS challenges, orders and checkouts in memory and answers each endpoint that the
 * app's PurchaseApi calls, in the shapes and id formats the app checks. No SMS can be sent, so it
 * prints every code it issues. Nothing here takes a payment: orders stay pending and the
 * entitlement stays inactive.
 */
package com.pelrazo.stubs

import com.pelrazo.stubs.StandInServer.Reply
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class PaymentsStandIn(private val now: () -> Instant = Instant::now) {
    class Account(val id: String, val phone: String)
    class Session(val token: String, val accountId: String, val expiresAt: Instant)
    class Challenge(val id: String, val phone: String, val code: String, val expiresAt: Instant, var attempts: Int = 0)
    class Order(val id: String, val accountId: String, val sku: String, val provider: String, val key: String) {
        var status = "pending"
        var paidAt: Instant? = null
    }
    class Checkout(val id: String, val accountId: String, val key: String, val ticket: String, val order: Order, val expiresAt: Instant)

    val accounts = mutableMapOf<String, Account>()
    val sessions = mutableMapOf<String, Session>()
    val challenges = mutableMapOf<String, Challenge>()
    val orders = mutableMapOf<String, Order>()
    val checkouts = mutableMapOf<String, Checkout>()
    private val lastCodeAt = mutableMapOf<String, Instant>()
    private val random = SecureRandom()

    @Synchronized
    fun handle(method: String, path: String, authorization: String?, body: String): Reply {
        val input = if (body.isBlank()) JSONObject() else JSONObject(body)
        val route = "$method $path"
        when (route) {
            "GET /v1/catalog" -> return Reply.json(catalog())
            "GET /v1/auth/capabilities" -> return Reply.json(capabilities())
            "POST /v1/auth/code" -> return code(input)
            "POST /v1/auth/login" -> return login(input)
        }
        val session = authorization?.removePrefix("Bearer ")?.let(sessions::get)
            ?.takeIf { it.expiresAt.isAfter(now()) && it.accountId in accounts }
            ?: return Reply.error(401, "SESSION_EXPIRED")
        val account = accounts.getValue(session.accountId)
        return when {
            route == "POST /v1/checkouts" -> createCheckout(account, input)
            method == "GET" && path.startsWith("/v1/checkouts/") -> checkout(account, session, path.removePrefix("/v1/checkouts/"))
            route == "POST /v1/orders" -> createOrder(account, input)
            method == "GET" && path.startsWith("/v1/orders/") -> {
                val order = orders[path.removePrefix("/v1/orders/")]?.takeIf { it.accountId == account.id }
                    ?: return Reply.error(404, "ORDER_NOT_FOUND")
                Reply.json(JSONObject().put("order", order(order)).put("entitlement", entitlement(account, session)))
            }
            route == "GET /v1/entitlement" -> Reply.json(entitlement(account, session))
            route == "DELETE /v1/session" -> { sessions.remove(session.token); Reply(204, ByteArray(0)) }
            route == "POST /v1/account/delete" -> {
                if (input.optString("confirmation") != "DELETE") return Reply.error(400, "CONFIRMATION_REQUIRED")
                accounts.remove(account.id)
                sessions.values.removeAll { it.accountId == account.id }
                checkouts.values.removeAll { it.accountId == account.id }
                orders.values.removeAll { it.accountId == account.id }
                Reply.json(JSONObject().put("deleted", true))
            }
            else -> Reply.error(404, "NOT_FOUND")
        }
    }

    private fun catalog() = JSONObject()
        .put("configured", true)
        .put("providers", JSONArray()
            .put(JSONObject().put("id", "wechat").put("enabled", true).put("kind", "wechat_h5"))
            .put(JSONObject().put("id", "alipay").put("enabled", true).put("kind", "alipay_app")))
        .put("products", JSONArray().apply {
            PRODUCTS.forEach { (sku, product) ->
                put(JSONObject().put("sku", sku).put("title", product.title).put("currency", "CNY")
                    .put("amountMinor", product.amountMinor).put("period", product.period).put("enabled", true))
            }
        })
        .put("checkoutOrigin", CHECKOUT_ORIGIN)
        .put("checkoutPath", "/pay/")

    private fun capabilities() = JSONObject()
        .put("enabled", true)
        .put("supportedCountryCodes", JSONArray().put("+86"))
        .put("codeLength", 6)
        .put("expiresInSeconds", CODE_SECONDS)
        .put("resendAfterSeconds", RESEND_SECONDS)
        .put("agreementVersion", AGREEMENT_VERSION)
        .put("termsUrl", "https://payments.example/legal/terms")
        .put("privacyUrl", "https://payments.example/legal/privacy")
        .put("autoRegister", true)

    private fun code(input: JSONObject): Reply {
        val phone = input.optString("phone")
        if (!PHONE.matches(phone)) return Reply.error(400, "INVALID_PHONE")
        if (input.optString("agreementVersion") != AGREEMENT_VERSION) return Reply.error(400, "AGREEMENT_REQUIRED")
        val wait = lastCodeAt[phone]?.let { RESEND_SECONDS - Duration.between(it, now()).seconds }
        if (wait != null && wait > 0) return Reply.error(429, "RATE_LIMITED", wait.toInt())
        val challenge = Challenge(id(32), phone, (0 until 6).joinToString("") { random.nextInt(10).toString() },
            now().plusSeconds(CODE_SECONDS.toLong()))
        challenges[challenge.id] = challenge
        lastCodeAt[phone] = now()
        println("[payments stand-in] SMS code for $phone: ${challenge.code}")
        return Reply.json(JSONObject().put("accepted", true).put("challengeId", challenge.id)
            .put("expiresAt", challenge.expiresAt.toString()).put("resendAfterSeconds", RESEND_SECONDS)
            .put("phoneMasked", masked(phone)))
    }

    private fun login(input: JSONObject): Reply {
        if (input.optString("agreementVersion") != AGREEMENT_VERSION) return Reply.error(400, "AGREEMENT_REQUIRED")
        val challenge = challenges[input.optString("challengeId")]
            ?.takeIf { it.phone == input.optString("phone") && it.expiresAt.isAfter(now()) }
            ?: return Reply.error(400, "CHALLENGE_EXPIRED")
        if (challenge.code != input.optString("code")) {
            if (++challenge.attempts >= MAX_ATTEMPTS) challenges.remove(challenge.id)
            return Reply.error(400, "INVALID_CODE")
        }
        challenges.remove(challenge.id)
        val account = accounts.values.firstOrNull { it.phone == challenge.phone }
            ?: Account("a" + id(24).lowercase(), challenge.phone).also { accounts[it.id] = it }
        val session = Session(token(), account.id, now().plus(SESSION))
        sessions[session.token] = session
        return Reply.json(JSONObject().put("token", session.token).put("expiresAt", session.expiresAt.toString())
            .put("account", JSONObject().put("id", account.id).put("phoneMasked", masked(account.phone))))
    }

    private fun createCheckout(account: Account, input: JSONObject): Reply {
        val sku = input.optString("sku")
        val key = input.optString("idempotencyKey")
        if (sku !in PRODUCTS || key.isBlank()) return Reply.error(400, "INVALID_REQUEST")
        checkouts.values.firstOrNull { it.accountId == account.id && it.key == key }?.let {
            if (it.order.sku != sku) return Reply.error(409, "IDEMPOTENCY_CONFLICT")
            return if (it.expiresAt.isAfter(now())) Reply.json(checkoutCreated(it)) else Reply.error(410, "CHECKOUT_EXPIRED")
        }
        if (orders.values.any { it.accountId == account.id && it.status == "pending" && (it.sku != sku || it.provider != "wechat") })
            return Reply.error(409, "ORDER_PENDING")
        val order = orders.values.firstOrNull { it.accountId == account.id && it.status == "pending" }
            ?: Order(orderId(), account.id, sku, "wechat", key).also { orders[it.id] = it }
        val checkout = Checkout("c" + hex(32), account.id, key, hex(64), order, now().plus(CHECKOUT))
        checkouts[checkout.id] = checkout
        return Reply.json(checkoutCreated(checkout))
    }

    private fun checkoutCreated(checkout: Checkout) = JSONObject()
        .put("checkoutId", checkout.id)
        .put("checkoutUrl", "$CHECKOUT_ORIGIN/pay/#ticket=${checkout.ticket}")
        .put("expiresAt", checkout.expiresAt.toString())
        .put("order", order(checkout.order))

    private fun checkout(account: Account, session: Session, id: String): Reply {
        val checkout = checkouts[id]?.takeIf { it.accountId == account.id } ?: return Reply.error(404, "CHECKOUT_NOT_FOUND")
        if (!checkout.expiresAt.isAfter(now()) && checkout.order.status == "pending") return Reply.error(410, "CHECKOUT_EXPIRED")
        return Reply.json(JSONObject().put("checkoutId", checkout.id).put("order", order(checkout.order))
            .put("entitlement", entitlement(account, session)))
    }

    private fun createOrder(account: Account, input: JSONObject): Reply {
        val sku = input.optString("sku")
        val provider = input.optString("provider")
        val key = input.optString("idempotencyKey")
        if (sku !in PRODUCTS || provider !in setOf("wechat", "alipay") || key.isBlank()) return Reply.error(400, "INVALID_REQUEST")
        val order = orders.values.firstOrNull { it.accountId == account.id && it.key == key }
            ?: run {
                if (orders.values.any { it.accountId == account.id && it.status == "pending" }) return Reply.error(409, "ORDER_PENDING")
                Order(orderId(), account.id, sku, provider, key).also { orders[it.id] = it }
            }
        return Reply.json(JSONObject().put("order", order(order)))
    }

    private fun order(order: Order) = JSONObject().put("id", order.id).put("sku", order.sku)
        .put("provider", order.provider).put("status", order.status)
        .put("amountMinor", PRODUCTS.getValue(order.sku).amountMinor).put("currency", "CNY")

    /** Paid orders extend the membership one period each, from the later of payment and the last end. */
    private fun entitlement(account: Account, session: Session): JSONObject {
        val time = now()
        var paidUntil: Instant? = null
        orders.values.filter { it.accountId == account.id && it.status == "paid" }
            .sortedBy { it.paidAt ?: time }
            .forEach {
                val start = listOfNotNull(it.paidAt ?: time, paidUntil).max()
                paidUntil = start.plus(PRODUCTS.getValue(it.sku).length)
            }
        val active = paidUntil?.isAfter(time) == true
        val access = listOfNotNull(time.plus(ACCESS), paidUntil, session.expiresAt).min()
        val pending = orders.values.firstOrNull { it.accountId == account.id && it.status == "pending" }
        return JSONObject()
            .put("active", active)
            .put("expiresAt", paidUntil?.toString() ?: JSONObject.NULL)
            .put("accountId", account.id)
            .put("serverTime", time.toString())
            .put("accessValidUntil", if (active) access.toString() else JSONObject.NULL)
            .put("sessionExpiresAt", session.expiresAt.toString())
            .apply { pending?.let { put("pendingOrder", order(it)) } }
    }

    private fun masked(phone: String) = "+86 ${phone.substring(3, 6)}****${phone.takeLast(4)}"
    private fun hex(length: Int) = (0 until length).joinToString("") { "0123456789abcdef"[random.nextInt(16)].toString() }
    private fun id(length: Int) = (0 until length).joinToString("") { ALPHABET[random.nextInt(ALPHABET.length)].toString() }
    private fun token() = id(43)
    private fun orderId() = "m" + hex(30)

    private class Product(val title: String, val amountMinor: Int, val period: String, val length: Duration)

    companion object {
        const val CHECKOUT_ORIGIN = "https://checkout.payments.example"
        const val AGREEMENT_VERSION = "pelrazo-account-v1-20261019"
        private const val CODE_SECONDS = 300
        private const val RESEND_SECONDS = 60
        private const val MAX_ATTEMPTS = 5
        private val SESSION = Duration.ofDays(30)
        private val CHECKOUT = Duration.ofMinutes(15)
        private val ACCESS = Duration.ofMinutes(2)
        private val PHONE = Regex("\\+861[3-9][0-9]{9}")
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"
        private val PRODUCTS = linkedMapOf(
            "pelrazo_monthly" to Product("视觉会员 · 月度", 1200, "month", Duration.ofDays(31)),
            "pelrazo_yearly" to Product("视觉会员 · 年度", 9800, "year", Duration.ofDays(366)),
        )
    }
}
