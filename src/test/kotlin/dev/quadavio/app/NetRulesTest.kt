/*
 * Runs Net.bytes against an in-process HttpServer on a free loopback port. The handler takes its
 * status code and declared length from the request path. The tests check the byte cap and the
 * short messages that failures become. stop shuts the server down after each test.
 */
package dev.quadavio.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

/** Net.bytes' byte caps and short failure messages, against a local plain-http server. */
class NetRulesTest {
    private val body = ByteArray(1000) { it.toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { x ->
            val p = x.requestURI.path
            // A numeric path becomes the status code, so "/404" answers 404; any other path
            // answers 200.
            val code = p.drop(1).toIntOrNull() ?: 200
            // "/chunked" sends no length; "/short" declares 10 bytes but the body runs on
            val len = when (p) { "/chunked" -> 0L; "/short" -> 10L; else -> if (code == 200) body.size.toLong() else -1L }
            x.sendResponseHeaders(code, len)
            if (code == 200) runCatching { x.responseBody.write(body) }
            x.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stop() = server.stop(0)

    private fun failsWith(msg: String, f: () -> Unit) {
        // fail throws an AssertionError, which is not an Exception, so a call that wrongly
        // succeeds is not swallowed by this catch.
        try { f(); fail("no error, wanted $msg") } catch (e: Exception) { assertEquals(msg, e.message) }
    }

    @Test fun bytesStopsPastTheCapWhateverTheHeaderSays() {
        var last = 0L
        assertArrayEquals(body, Net.bytes("$base/exact", 1000) { last = it })
        assertEquals(1000L, last)
        assertArrayEquals(body, Net.bytes("$base/chunked", 1000))
        // "/declared" declares all 1000 bytes, one past the cap of 999. "/chunked" declares
        // nothing yet still runs past it, so both must give the same message.
        failsWith("the file is bigger than it said") { Net.bytes("$base/declared", 999) }
        failsWith("the file is bigger than it said") { Net.bytes("$base/chunked", 999) }
    }

    @Test fun bytesFailuresComeBackAsShortMessages() {
        failsWith("429") { Net.bytes("$base/429", 10) }
        failsWith("the server answered 404") { Net.bytes("$base/404", 10) }
        // The port is bound and released at once, so nothing listens there and the connect is
        // refused.
        val dead = ServerSocket(0).use { it.localPort }
        failsWith("no connection") { Net.bytes("http://127.0.0.1:$dead/", 10) }
    }
}
