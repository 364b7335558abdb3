/*
 * Stand-in for the app's outside servers: one HTTPS server on 127.0.0.1:443 that hands each
 * request to the payments backend or the update server by its Host header. The names reach this
 * machine through the hosts file that stubs/certificate.sh writes, and the certificate made there
 * is the one the JVM trusts. Under Robolectric, Conscrypt is the first security provider and the
 * JDK's own TLS stops working beside it, so the server takes its TLS from Conscrypt where present.
 */
package com.pelrazo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StandInServer(val payments: PaymentsStandIn = PaymentsStandIn(), val updates: UpdatesStandIn = UpdatesStandIn()) :
    AutoCloseable {
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
    private val threads = Executors.newFixedThreadPool(4)

    init {
        val folder = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(folder, "server.p12").inputStream().use { load(it, PASSWORD) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        val context = if (Security.getProvider("Conscrypt") != null) SSLContext.getInstance("TLS", "Conscrypt")
        else SSLContext.getInstance("TLS", "SunJSSE")
        context.init(managers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.executor = threads
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = runCatching {
            when (host) {
                "payments.example" -> payments.handle(
                    exchange.requestMethod, exchange.requestURI.rawPath,
                    exchange.requestHeaders.getFirst("Authorization"), body,
                )
                "updates.example" -> updates.handle(exchange.requestMethod, exchange.requestURI.rawPath)
                else -> Reply.error(404, "NOT_FOUND")
            }
        }.getOrElse { Reply.error(400, "BAD_REQUEST") }
        exchange.responseHeaders.add("Content-Type", reply.type)
        if (reply.bytes.isEmpty()) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            exchange.responseBody.write(reply.bytes)
        }
    }

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }

    class Reply(val status: Int, val bytes: ByteArray, val type: String = "application/json") {
        companion object {
            fun json(value: JSONObject, status: Int = 200) = Reply(status, value.toString().toByteArray())
            fun error(status: Int, code: String, retryAfterSeconds: Int? = null) = json(
                JSONObject().put("error", JSONObject().put("code", code).apply {
                    retryAfterSeconds?.let { put("retryAfterSeconds", it) }
                }),
                status,
            )
        }
    }

    private companion object {
        val PASSWORD = "stand-in".toCharArray()
    }
}
