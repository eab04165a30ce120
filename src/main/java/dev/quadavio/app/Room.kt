package dev.quadavio.app

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * Joins a friend's world by room code through the relay: the game connects to a localhost
 * listener and its bytes are carried over a relay WebSocket pipe.
 */
object Room {
    const val RELAY = "wss://app.example/relay"
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()

    private fun request(query: String) = Request.Builder()
        .url("$RELAY?$query")
        .header("Origin", "https://app.example")
        .build()

    /**
     * Asks the relay which mods the host has on, as a comma-separated list of ids.
     * Returns null on any error or if no answer arrives within 3.5 seconds.
     */
    fun hostMods(code: String): String? {
        var out: String? = null
        val t = Thread { out = fetchMods(code) }
        // join waits at most 3.5 seconds. After that it returns null while the fetch thread may
        // still be running.
        t.start(); t.join(3500)
        return out
    }

    private fun fetchMods(code: String): String? = runCatching {
        val req = Request.Builder()
            .url("https://app.example/relay?mods=${URLEncoder.encode(code, "UTF-8")}").build()
        // The 3-second call timeout is shorter than the 3.5-second join, so the call normally
        // gives up before the caller stops waiting.
        http.newBuilder().callTimeout(3, TimeUnit.SECONDS).build().newCall(req).execute().use { res ->
            val on = JSONObject(res.body!!.string()).optJSONObject("mods")?.optJSONArray("on") ?: return null
            (0 until on.length()).map { on.optString(it) }
                .filter { it.matches(Regex("[a-z0-9_]{1,64}")) }
                .joinToString(",")
        }
    }.getOrNull()

    /** Normalize a friend code: accepts a bare 8-character code or a shared ?world= link. */
    fun code(text: String): String? {
        val t = text.trim()
        // For example, "...?world=AB12-cd34" gives "AB12-cd34", and then "ab12cd34". Anything
        // other than 8 letters or digits after filtering returns null.
        val raw = Regex("[?&]world=([^&#]+)").find(t)?.groupValues?.get(1) ?: t
        val c = raw.lowercase().filter { it in 'a'..'z' || it in '0'..'9' }
        return c.takeIf { it.length == 8 }
    }

    class Tunnel(code: String) {
        private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val port: Int = server.localPort
        @Volatile private var pipe: WebSocket? = null    // byte pipe through the relay
        // Set once close() has run, so a second call does nothing.
        @Volatile private var closed = false
        @Volatile private var signal: WebSocket? = null
        @Volatile var reason: String? = null
        private val early = ArrayList<ByteArray>()   // bytes for the game before it connects
        private val pending = ArrayList<ByteArray>() // frames waiting for the pipe socket
        @Volatile private var game: Socket? = null

        init {
            // Signaling: wait for "pipe <token>" (or "nopipe <why>").
            signal = http.newWebSocket(request("join=${URLEncoder.encode(code, "UTF-8")}"), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("relay") }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    when {
                        text.startsWith("pipe ") -> openPipe(text.removePrefix("pipe "))
                        text.startsWith("nopipe ") -> {
                            // No pipe will open, so say why and stop.
                            reason = "Couldn't reach your friend's world: ${text.removePrefix("nopipe ")}"
                            close()
                        }
                    }
                }
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.i("TintRoom", "room closed: $code $reason")
                    // Closed before any pipe opened: the join failed (unless a "nopipe" already said why).
                    if (pipe == null && !closed) {
                        this@Tunnel.reason = reason.ifBlank { "Couldn't reach your friend's world." }
                        close()
                    }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w("TintRoom", "room failed: $t")
                    if (pipe == null && !closed) { reason = "Couldn't reach your friend's world."; close() }
                }
            })
            Thread({
                // accept fails once close() has closed the server, which ends this thread.
                val sock = runCatching { server.accept() }.getOrNull() ?: return@Thread
                sock.tcpNoDelay = true
                // This holds the same lock as toGame, so bytes queued before accept reach the game
                // in order before any later frame.
                synchronized(early) {
                    early.forEach { sock.getOutputStream().write(it) }
                    early.clear()
                    game = sock
                }
                // Gather bytes for at least 4ms after a read, or until 50ms after the last
                // flush if that is later, then send them as one pipe frame.
                val buf = ByteArray(65536); val input = sock.getInputStream()
                val acc = ByteArrayOutputStream()
                var lastFlush = 0L
                fun flushAcc() {
                    lastFlush = System.nanoTime()
                    val batch = acc.toByteArray(); acc.reset()
                    // Using the same lock as openPipe keeps queued batches ahead of new ones once
                    // the pipe is set.
                    synchronized(pending) { pipe?.send(batch.toByteString()) ?: pending.add(batch) }
                }
                var done = false
                while (!done) {
                    val n = runCatching { input.read(buf) }.getOrDefault(-1)
                    if (n < 0) break
                    acc.write(buf, 0, n)
                    // On the first read lastFlush is 0, so the wait is 4ms. If the last flush
                    // was 10ms ago, the wait runs until 40ms from now.
                    val gatherUntil = maxOf(System.nanoTime() + GATHER_NS, lastFlush + BATCH_NS)
                    // Stops early once 65536 bytes are gathered.
                    while (acc.size() < buf.size && System.nanoTime() < gatherUntil) {
                        val avail = runCatching { input.available() }.getOrDefault(0)
                        if (avail <= 0) { Thread.sleep(1); continue }
                        val m = runCatching { input.read(buf, 0, minOf(buf.size, avail)) }.getOrDefault(-1)
                        // At end of stream the bytes gathered so far are still flushed before the
                        // loop exits.
                        if (m < 0) { done = true; break }
                        acc.write(buf, 0, m)
                    }
                    flushAcc()
                }
                // When the game disconnects, the whole tunnel is torn down.
                close()
            }, "room tunnel").apply { isDaemon = true }.start()
        }

        private fun openPipe(token: String) {
            val t = URLEncoder.encode(token, "UTF-8")
            val ws = http.newWebSocket(request("pipe=$t"), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.i("TintRoom", "pipe open")
                    // Signal onClosing only reports a failure while pipe is null.
                    signal?.close(1000, null) // matchmaking done
                }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) = toGame(bytes.toByteArray())
                // Text frames are forwarded as UTF-8 bytes.
                override fun onMessage(webSocket: WebSocket, text: String) = toGame(text.toByteArray())
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.i("TintRoom", "pipe closed: $code $reason")
                    // A blank close reason keeps any earlier reason.
                    if (reason.isNotBlank()) this@Tunnel.reason = reason
                    close()
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.w("TintRoom", "pipe failed: $t"); close()
                }
            })
            synchronized(pending) {
                pipe = ws
                pending.forEach { ws.send(it.toByteString()) }
                pending.clear()
            }
        }

        private fun toGame(b: ByteArray) {
            synchronized(early) {
                // Write errors are ignored, and the return skips queuing.
                game?.let { runCatching { it.getOutputStream().write(b) }; return }
                early.add(b)
            }
        }

        fun close() {
            // Any later call returns here.
            if (closed) return
            closed = true
            runCatching { game?.close() }
            runCatching { server.close() }
            pipe?.close(1000, null)
            signal?.close(1000, null)
        }

        private companion object {
            /**
             * These are 50ms and 4ms, in nanoseconds.
             */
            const val BATCH_NS = 50_000_000L
            const val GATHER_NS = 4_000_000L
        }
    }
}
