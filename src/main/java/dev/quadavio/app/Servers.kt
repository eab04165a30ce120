/*
 * Loads server lists and probes single servers over the network. The bundled asset and the fetched
 * copy both go through parse, while own and saveOwn keep the player's list as a bare name/address
 * JSON array in a file under Paths.root. To probe, ping splits the address with parseAddress and
 * may redirect it through srv. It then sends a handshake and a status request, reads the status
 * JSON, and times one more round trip to build a ServerStatus. The private varint, string and
 * packet helpers frame what is written, and readVarint and readPacket unframe what comes back.
 */
package dev.quadavio.app

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import org.json.JSONArray
import org.json.JSONObject
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL

// Server lists: a bundled copy, a fetched copy, and the player's own list.
object Servers {
    // Reads the "noAccount" list from JSON text.
    fun parse(text: String): List<Server> {
        // A missing "noAccount" array gives an empty list, but an entry without name or address
        // makes getString throw out of parse.
        val arr = JSONObject(text).optJSONArray("noAccount") ?: return emptyList()
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val tags = o.optJSONArray("tags")
            Server(
                name = o.getString("name"),
                address = o.getString("address"),
                description = o.optString("description"),
                tags = (0 until (tags?.length() ?: 0)).map { tags!!.getString(it) },
            )
        }
    }

    fun bundled(c: Context): List<Server> =
        parse(c.assets.open("servers.json").use { it.readBytes() }.decodeToString())

    // Live list, or null when the fetch fails or comes back empty.
    fun fetch(): List<Server>? = runCatching {
        val c = URL("https://listing.example/play/servers.json").openConnection() as HttpURLConnection
        c.connectTimeout = 6000
        c.readTimeout = 6000
        // Any connect, read or JSON error becomes null through runCatching, and an empty list is
        // also turned into null.
        c.inputStream.use { parse(it.readBytes().decodeToString()) }
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    // The player's own list, kept in their own folder.
    fun own(c: Context): List<Server> {
        val f = File(Paths.root(c), "tint-servers.json")
        // A missing file, and through getOrDefault an unreadable or malformed one, both give an
        // empty list.
        if (!f.isFile) return emptyList()
        return runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Only name and address are stored, so the player's own entries come back with no
                // description or tags.
                Server(o.getString("name"), o.getString("address"), "", emptyList(), own = true)
            }
        }.getOrDefault(emptyList())
    }

    fun saveOwn(c: Context, list: List<Server>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("name", it.name).put("address", it.address)) }
        // Rewrites the whole file each time, keeping only name and address.
        File(Paths.root(c), "tint-servers.json").writeText(arr.toString())
    }

    // ── reachability ────────────────────────────────────────────────────────────

    // "host", "host:25565", "[::1]:25565".
    fun parseAddress(text: String): Pair<String, Int>? {
        val t = text.trim()
        // Bracketed form: "[::1]:25565" gives ("::1", 25565), and a port that is not a number
        // gives a null port, rejected below.
        val (host, port) = if (t.startsWith("[")) {
            val end = t.indexOf(']'); if (end < 0) return null
            t.substring(1, end) to t.substring(end + 1).let { if (it.startsWith(":")) it.drop(1).toIntOrNull() else 25565 }
        } else {
            val parts = t.split(":")
            // A second colon is rejected, so a bare IPv6 literal must be bracketed. "play.host"
            // gives ("play.host", 25565).
            if (parts.isEmpty() || parts[0].isEmpty() || parts.size > 2) return null
            parts[0] to (if (parts.size == 2) parts[1].toIntOrNull() else 25565)
        }
        if (port == null || port !in 1..65535) return null
        return host to port
    }

    // The Server List Ping, by hand: a socket, two packets, one JSON blob.
    fun ping(address: String): ServerStatus {
        val (host, port) = parseAddress(address) ?: return ServerStatus.Offline("Not a server address.")
        val (h, p) = srv(host, port) // follow an SRV record to the host and port it points at
        return try {
            Socket().use { socket ->
                socket.soTimeout = 7000
                socket.connect(InetSocketAddress(h, p), 6000)
                val out = socket.getOutputStream()

                // Handshake: id 0, protocol version, the host as typed, the port, next state 1.
                val hs = ByteArrayOutputStream()
                hs.write(varint(777))
                hs.write(string(host)) // the name typed, not the SRV target
                // Port as a big-endian unsigned short: 25565 is 0x63DD, written as 99 then 221.
                hs.write((port shr 8) and 0xFF); hs.write(port and 0xFF)
                hs.write(varint(1))

                // Handshake and the empty status request go out in one write. The request frames
                // as 01 00: length 1, then id 0.
                out.write(packet(0x00, hs.toByteArray()) + packet(0x00, ByteArray(0)))
                out.flush()

                val input = socket.getInputStream()
                val body = readPacket(input)
                val d = DataInputStream(ByteArrayInputStream(body))
                // A wrong packet id returns through use, so the socket is still closed.
                if (readVarint(d) != 0x00) return ServerStatus.Offline("Bad answer")
                val json = ByteArray(readVarint(d)).also { d.readFully(it) }.toString(Charsets.UTF_8)

                val o = JSONObject(json)
                // The clock starts after parsing, so JSON work is not counted. The reply to the
                // 8-zero-byte id-1 packet is read and discarded, and any failure leaves ms at 0.
                val t0 = System.nanoTime()
                out.write(packet(0x01, ByteArray(8))); out.flush()
                val ms = runCatching { readPacket(input); ((System.nanoTime() - t0) / 1_000_000).toInt() }.getOrDefault(0)

                val players = o.optJSONObject("players")
                // The favicon is treated as a data URI, keeping the text after the first comma. No
                // comma, bad Base64 or an undecodable image all leave icon null.
                val favicon = o.optString("favicon").substringAfter(",", "").ifEmpty { null }
                ServerStatus.Online(
                    players = players?.optInt("online") ?: 0,
                    max = players?.optInt("max") ?: 0,
                    ms = ms,
                    motd = plain(o.opt("description")),
                    icon = favicon?.let { runCatching { val b = Base64.decode(it, Base64.DEFAULT); BitmapFactory.decodeByteArray(b, 0, b.size) }.getOrNull() },
                )
            }
        } catch (e: Exception) {
            // Timeouts, refused connections, oversized packets and bad JSON all end here.
            ServerStatus.Offline("Can't reach")
        }
    }

    // For a named host on the default port, looks up `_minecraft._tcp.host`;
    // on any error the address stands.
    private fun srv(host: String, port: Int): Pair<String, Int> {
        if (port != 25565 || host.all { it.isDigit() || it == '.' } || ':' in host) return host to port
        return runCatching { Dns.srv("_minecraft._tcp.$host") }.getOrNull() ?: (host to port)
    }

    // Flattens a MOTD (plain string or chat JSON tree) to plain text,
    // dropping § formatting codes and trimming each line.
    fun plain(c: Any?): String {
        val out = StringBuilder()
        // Objects give their "text" and then each "extra" child in order. Numbers, null and other
        // types add nothing.
        fun walk(o: Any?) {
            when (o) {
                is String -> out.append(o)
                is JSONObject -> { walk(o.opt("text")); o.optJSONArray("extra")?.let { a -> for (i in 0 until a.length()) walk(a.get(i)) } }
                is JSONArray -> for (i in 0 until o.length()) walk(o.get(i))
                else -> {}
            }
        }
        walk(c)
        // '§' and the character after it are a formatting code
        val text = StringBuilder()
        var skip = false
        // "§aHi§" becomes "Hi": the code letter after '§' is skipped, and a trailing lone '§' is
        // simply dropped.
        for (ch in out) {
            if (skip) skip = false
            else if (ch == '§') skip = true
            else text.append(ch)
        }
        return text.toString()
            .lines().joinToString("\n") { it.trim() }
            .trim()
    }

    // ── the wire: varints and length-prefixed packets ───────────────────────────

    private fun varint(n: Int): ByteArray {
        val out = ByteArrayOutputStream()
        var v = n
        // Low 7 bits first, with the high bit meaning more follows: 300 becomes 0xAC 0x02. Because
        // of ushr, negative values always take five bytes.
        do { var b = v and 0x7F; v = v ushr 7; if (v != 0) b = b or 0x80; out.write(b) } while (v != 0)
        return out.toByteArray()
    }

    private fun string(s: String): ByteArray {
        val b = s.toByteArray(Charsets.UTF_8)
        // The prefix counts UTF-8 bytes, not characters.
        return varint(b.size) + b
    }

    private fun packet(id: Int, body: ByteArray): ByteArray {
        val payload = varint(id) + body
        // The length covers the id varint plus the body.
        return varint(payload.size) + payload
    }

    private fun readVarint(d: InputStream): Int {
        var n = 0
        // Reads at most five bytes. A fifth byte that still has its continuation bit makes error
        // throw.
        repeat(5) { i ->
            val b = d.read()
            if (b < 0) throw EOFException()
            n = n or ((b and 0x7F) shl (7 * i))
            if (b and 0x80 == 0) return n
        }
        error("varint")
    }

    private fun readPacket(inp: InputStream): ByteArray {
        val len = readVarint(inp)
        // A zero or over-4 MiB length is rejected before the buffer is allocated.
        if (len <= 0 || len > 4 * 1024 * 1024) error("packet $len")
        val body = ByteArray(len)
        // readFully waits for all len bytes, throwing EOFException on early close or timing out
        // after the socket's 7000 ms.
        DataInputStream(inp).readFully(body)
        return body
    }
}
