// Stands in for the relay at Room.RELAY (wss://app.example/relay) and the friend's game on its far
// side: a run opens a world under a room code; `?mods=CODE` answers that host's mods, `?join=CODE`
// signals "pipe <token>" (or "nopipe <why>" for a code no one hosts), and `?pipe=<token>` carries
// bytes between the joining game and the host. StandIns routes app.example/relay here.
package dev.quadavio.stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/** The relay's rooms, and its one entry point, [dispatch]. */
object Relay {
    /** A world open to friends under [code], with [mods] on, seen from the host's side. */
    class Host(val code: String, val mods: List<String>) {
        /** What joined games sent, one pipe frame each. */
        val received = LinkedBlockingQueue<ByteArray>()
        internal val pipes = CopyOnWriteArrayList<WebSocket>()

        /** Sends [bytes] to every joined game. */
        fun send(bytes: ByteArray) = pipes.forEach { it.send(bytes.toByteString()) }

        /** Closes the world: open pipes end with [why], later joins get "nopipe". */
        fun close(why: String = "The host left.") {
            hosts.remove(code, this)
            pipes.forEach { it.close(1000, why) }
        }
    }

    private val hosts = ConcurrentHashMap<String, Host>()
    private val tokens = ConcurrentHashMap<String, Host>()
    private val random = SecureRandom()

    /** Opens a world under [code] for friends to join. */
    fun host(code: String, mods: List<String> = emptyList()) = Host(code, mods).also { hosts[code] = it }

    /** Closes every room and forgets its tokens. */
    fun clear() { hosts.values.forEach { it.close() }; tokens.clear() }

    /** Answers one request for app.example/relay. */
    fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        url.queryParameter("mods")?.let { code ->
            val host = hosts[code] ?: return json(404, JSONObject().put("error", "No world is open under that code."))
            return json(200, JSONObject().put("mods", JSONObject().put("on", JSONArray(host.mods))))
        }
        url.queryParameter("join")?.let { code -> return MockResponse().withWebSocketUpgrade(Signal(code)) }
        val host = url.queryParameter("pipe")?.let { tokens.remove(it) }
            ?: return MockResponse().setResponseCode(404)
        return MockResponse().withWebSocketUpgrade(Pipe(host))
    }

    private fun json(code: Int, o: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())

    /** Matchmaking: "relay" from the joining side is answered with a pipe token or why not. */
    private class Signal(val code: String) : Closing() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text != "relay") return
            val host = hosts[code] ?: return run { webSocket.send("nopipe No world is open under that code.") }
            val token = ByteArray(16).also { random.nextBytes(it) }.toByteString().hex()
            tokens[token] = host
            webSocket.send("pipe $token")
        }
    }

    private class Pipe(val host: Host) : Closing() {
        override fun onOpen(webSocket: WebSocket, response: Response) { host.pipes += webSocket }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { host.received.put(bytes.toByteArray()) }
        override fun onMessage(webSocket: WebSocket, text: String) { host.received.put(text.toByteArray()) }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            host.pipes -= webSocket; super.onClosing(webSocket, code, reason)
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { host.pipes -= webSocket }
    }

    /** Answers a close from the other side with a close. */
    private open class Closing : WebSocketListener() {
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }
}
