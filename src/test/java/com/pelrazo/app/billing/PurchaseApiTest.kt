/*
 * Tests PurchaseApi with a connection factory that hands out scripted HttpsURLConnection
 * subclasses in order. Each answer is a lambda that runs at the first read of the response, so a
 * lambda that throws acts as a transport failure. Every connection opened is kept in requests, so
 * tests can count attempts and inspect the method, URL, headers and body sent.
 */
package com.pelrazo.app.billing

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PurchaseApi's transport and validation, over scripted connections. */
@RunWith(RobolectricTestRunner::class)
class PurchaseApiTest {
    /**
     * A length of -1 reports no Content-Length, so a size limit can only be enforced by counting
     * the bytes read.
     */
    private class Answer(val code: Int, val body: String = "", val length: Long = -1)

    private class Connection(url: URL, private val answer: () -> Answer) : HttpsURLConnection(url) {
        /**
         * The answer runs lazily, at the first response accessor called, not when the connection
         * is created.
         */
        private val current by lazy(answer)
        val sent = ByteArrayOutputStream()
        override fun getResponseCode() = current.code
        override fun getContentLengthLong() = current.length
        override fun getInputStream() = ByteArrayInputStream(current.body.toByteArray())
        /**
         * The error stream returns the same body as the input stream, so error envelopes can be
         * read on error statuses.
         */
        override fun getErrorStream() = ByteArrayInputStream(current.body.toByteArray())
        /**
         * Collects whatever the API writes as the request body.
         */
        override fun getOutputStream() = sent
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getCipherSuite() = ""
        override fun getLocalCertificates(): Array<Certificate>? = null
        override fun getServerCertificates(): Array<Certificate> = emptyArray()
    }

    private val requests = mutableListOf<Connection>()
    private fun api(vararg answers: () -> Answer): PurchaseApi {
        val queue = ArrayDeque(answers.toList())
        // Each connection opened takes the next scripted answer. If the API opens more connections
        // than were scripted, removeFirst throws, so every test scripts its exact number of
        // attempts.
        return PurchaseApi("https://payments.example") { url -> Connection(url, queue.removeFirst()).also { requests += it } }
    }

    /**
     * The !! fails the test if the block returns without throwing.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()!!

    private val entitlement = """{"active":false,"expiresAt":null,"accountId":"a1","serverTime":"2026-12-18T12:00:00Z","accessValidUntil":null}"""

    @Test
    fun errorStatusesBecomeCodesFromTheEnvelope() {
        // A retryAfterSeconds of 30 is kept. In the next case, 90000 comes back as null.
        val limited = failure { api({ Answer(429, """{"error":{"code":"RATE_LIMITED","retryAfterSeconds":30}}""") }).authCapabilities() } as PurchaseApiException
        assertEquals("RATE_LIMITED", limited.code)
        assertEquals(30, limited.retryAfterSeconds)
        val outOfRange = failure { api({ Answer(429, """{"error":{"code":"RATE_LIMITED","retryAfterSeconds":90000}}""") }).catalog() } as PurchaseApiException
        assertNull(outOfRange.retryAfterSeconds)
        // A 500 with a body that is not JSON becomes REQUEST_FAILED, a 302 becomes
        // REDIRECT_REFUSED, and a 401 becomes SESSION_EXPIRED whatever code its envelope names.
        assertEquals("REQUEST_FAILED", (failure { api({ Answer(500, "<html>") }).catalog() } as PurchaseApiException).code)
        assertEquals("REDIRECT_REFUSED", (failure { api({ Answer(302) }).catalog() } as PurchaseApiException).code)
        assertEquals("SESSION_EXPIRED", (failure { api({ Answer(401, """{"error":{"code":"OTHER"}}""") }).entitlement("t".repeat(16)) } as PurchaseApiException).code)
    }

    @Test
    fun responsesOverTheCapAreRefused() {
        // A declared length of 131_073 is refused. So is a body with no declared length whose
        // actual size is 131_072 padding characters plus 10 of JSON, which is 131_082 bytes.
        assertEquals("RESPONSE_TOO_LARGE", (failure { api({ Answer(200, "{}", 131_073) }).catalog() } as PurchaseApiException).code)
        val big = """{"pad":"${"x".repeat(131_072)}"}"""
        assertEquals("RESPONSE_TOO_LARGE", (failure { api({ Answer(200, big) }).catalog() } as PurchaseApiException).code)
    }

    @Test
    fun onlyReadsAreRetriedAndOnlyOnce() {
        // A read that fails once with an IOException and then succeeds took 2 requests.
        val recovered = api({ throw IOException("reset") }, { Answer(200, entitlement) }).entitlement("t".repeat(16))
        assertEquals("a1", recovered.accountId)
        assertEquals(2, requests.size)
        requests.clear()
        // Two failures in a row end the read with the IOException, and the third scripted answer
        // is never used.
        assertTrue(failure { api({ throw IOException("reset") }, { throw IOException("reset") }, { Answer(200, entitlement) }).entitlement("t".repeat(16)) } is IOException)
        assertEquals(2, requests.size)
        requests.clear()
        // Logout is not retried after an IOException.
        assertTrue(failure { api({ throw IOException("reset") }, { Answer(200, "{}") }).logout("t".repeat(16)) } is IOException)
        assertEquals(1, requests.size)
        requests.clear()
        // An HTTP error status is not retried, even for a read.
        assertTrue(failure { api({ Answer(503, "{}") }, { Answer(200, "{}") }).catalog() } is PurchaseApiException)
        assertEquals(1, requests.size)
    }

    @Test
    fun malformedPayloadsAreRejected() {
        // The %d is filled with amountMinor, and %s with the comma-joined product list.
        val product = """{"sku":"pelrazo_monthly","title":"m","currency":"CNY","amountMinor":%d,"period":"month"}"""
        val catalog = """{"configured":true,"providers":[{"id":"wechat","enabled":true,"kind":"wechat_h5"},{"id":"paypal","enabled":true}],"products":[%s]}"""
        val good = api({ Answer(200, catalog.format(product.format(1200) + ",{\"sku\":\"other\"}")) }).catalog()
        // The provider without a kind and the product with only a sku are dropped, leaving one
        // provider and one product.
        assertEquals(setOf("wechat"), good.providers)
        assertEquals(listOf(1200), good.products.map { it.amountMinor })
        // An amount of zero, and two products sharing one sku, each fail the whole catalog with
        // IllegalArgumentException.
        assertTrue(failure { api({ Answer(200, catalog.format(product.format(0))) }).catalog() } is IllegalArgumentException)
        assertTrue(failure { api({ Answer(200, catalog.format(product.format(1) + "," + product.format(2))) }).catalog() } is IllegalArgumentException)
        // Entitlement-bearing answers fold every parse or rule failure into one code.
        assertEquals("INVALID_ENTITLEMENT_RESPONSE", (failure { api({ Answer(200, """{"active":true}""") }).entitlement("t".repeat(16)) } as PurchaseApiException).code)
        assertEquals("INVALID_ENTITLEMENT_RESPONSE", (failure {
            // The checkout id in the answer differs from the one asked for, which counts as an
            // invalid entitlement response.
            api({ Answer(200, """{"checkoutId":"${"c".repeat(20)}","entitlement":$entitlement}""") }).checkCheckout("t".repeat(16), "d".repeat(20))
        } as PurchaseApiException).code)
        assertTrue(failure { api({ Answer(200, """{"accepted":false}""") }).authCode("+8613800138000", "v") } is IllegalArgumentException)
        val session = """{"token":"short","expiresAt":"2026-12-18T12:00:00Z","account":{"id":"a1","phoneMasked":"+86 138****8000"}}"""
        // A five-character token fails session validation, while the 16-character tokens used
        // elsewhere pass.
        assertTrue(failure { api({ Answer(200, session) }).authPhone("+8613800138000", "c".repeat(16), "123456", "v") } is IllegalArgumentException)
    }

    @Test
    fun bodiesAndHeadersAreSentAsTheServerExpects() {
        // Account deletion is a POST to /v1/account/delete with a bearer token and an explicit
        // DELETE confirmation in the body.
        api({ Answer(200, "{}") }).deleteAccount("t".repeat(16))
        val request = requests.single()
        assertEquals("POST", request.requestMethod)
        assertEquals("https://payments.example/v1/account/delete", request.url.toString())
        assertEquals("Bearer ${"t".repeat(16)}", request.getRequestProperty("Authorization"))
        assertEquals("""{"confirmation":"DELETE"}""", request.sent.toString("UTF-8"))
    }
}
