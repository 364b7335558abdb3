/*
 * Decides whether PurchaseApi may send a failed request a second time: only a first failure, only
 * a read (GET) of any path, and only a transport error. A server's answer, even an error status, is
 * final, and any other method may already have changed something on the server.
 */
package com.pelrazo.app.billing

import java.io.IOException
import javax.net.ssl.SSLException

object PurchaseTransportPolicy {
    fun canRetry(method: String, path: String, attempt: Int, error: Throwable): Boolean =
        attempt == 0 && method == "GET" && error is IOException && error !is SSLException
}
