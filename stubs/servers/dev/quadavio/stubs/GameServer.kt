// Stands in for a game server, as far as the launcher meets one: it answers the server list ping
// that Servers.ping sends (handshake, status request, status JSON, ping and pong) on a local port,
// with a status built from what the run gives it.
package dev.quadavio.stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/** A game server on 127.0.0.1:[port] (0: any free port) showing [motd], [online] of [max] players
 *  and the PNG [favicon]. */
class GameServer(
    @Volatile var motd: String,
    @Volatile var online: Int,
    @Volatile var max: Int,
    @Volatile var favicon: ByteArray? = null,
    port: Int = 0,
) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int = server.localPort

    /** The host and port each handshake named: the address as the player typed it. */
    val handshakes = CopyOnWriteArrayList<Pair<String, Int>>()

    init {
        Thread({
            while (true) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                Thread({ s.use { runCatching { serve(it) } } }, "game server ping").apply { isDaemon = true }.start()
            }
        }, "game server").apply { isDaemon = true }.start()
    }

    private fun serve(s: Socket) {
        s.soTimeout = 10_000
        val input = s.getInputStream(); val out = s.getOutputStream()
        // Handshake: id 0, protocol version, host, port (two bytes, high first), next state 1.
        val hs = body(input)
        if (varint(hs) != 0x00) return
        val protocol = varint(hs)
        val host = String(ByteArray(varint(hs)).also { hs.readFully(it) }, Charsets.UTF_8)
        val typedPort = hs.readUnsignedShort()
        if (varint(hs) != 1) return
        handshakes += host to typedPort
        while (true) {
            val p = body(input)
            when (varint(p)) {
                0x00 -> out.write(packet(0x00, string(status(protocol).toString())))
                // The ping's 8 bytes come back as they are, then the server hangs up.
                0x01 -> { out.write(packet(0x01, ByteArray(8).also { p.readFully(it) })); out.flush(); return }
                else -> return
            }
            out.flush()
        }
    }

    private fun status(protocol: Int) = JSONObject()
        .put("version", JSONObject().put("name", "stand-in").put("protocol", protocol))
        .put("players", JSONObject().put("online", online).put("max", max))
        .put("description", JSONObject().put("text", motd))
        .apply { favicon?.let { put("favicon", "data:image/png;base64," + Base64.getEncoder().encodeToString(it)) } }

    override fun close() = server.close()

    private fun body(input: InputStream): DataInputStream {
        val len = varint(input)
        return DataInputStream(ByteArrayInputStream(ByteArray(len).also { DataInputStream(input).readFully(it) }))
    }

    private fun varint(input: InputStream): Int {
        var n = 0
        repeat(5) { i ->
            val b = input.read()
            if (b < 0) error("end of stream")
            n = n or ((b and 0x7F) shl (7 * i))
            if (b and 0x80 == 0) return n
        }
        error("varint")
    }

    private fun varint(n: Int): ByteArray {
        val out = ByteArrayOutputStream(); var v = n
        do { var b = v and 0x7F; v = v ushr 7; if (v != 0) b = b or 0x80; out.write(b) } while (v != 0)
        return out.toByteArray()
    }

    private fun string(s: String) = s.toByteArray(Charsets.UTF_8).let { varint(it.size) + it }

    private fun packet(id: Int, body: ByteArray) = (varint(id) + body).let { varint(it.size) + it }
}
