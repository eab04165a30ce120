/*
 * Builds an SRV query by hand, sends it over UDP and reads the answers out of the raw reply. srv
 * writes the header and question, then steps through each answer record. skipName finds where a
 * record's fixed fields begin. readName rebuilds the SRV target, following compression pointers
 * back into the same reply buffer. When the bytes run short, both helpers return -1 or a partial
 * string rather than throw.
 */
package dev.quadavio.app

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** SRV lookup over raw UDP to 8.8.8.8 (or the resolver the tint.dns setting names). Returns the
 *  target and port of the first SRV answer with a non-empty target, or null. */
object Dns {
    fun srv(name: String): Pair<String, Int>? {
        val out = ByteArrayOutputStream()
        // The id is the low 16 bits of the clock, written big-endian; the reply's id is never
        // compared against it.
        val id = (System.nanoTime() and 0xffff).toInt()
        out.write(id shr 8); out.write(id and 0xff)        // id
        out.write(0x01); out.write(0x00)                   // flags RD
        out.write(0x00); out.write(0x01)                   // 1 question
        repeat(6) { out.write(0) }                         // ANCOUNT,NS,AR = 0
        for (label in name.split('.')) { out.write(label.length); out.write(label.toByteArray()) }
        out.write(0)                                       // end of qname
        out.write(0x00); out.write(33)                     // QTYPE = SRV
        out.write(0x00); out.write(0x01)                   // QCLASS = IN
        val q = out.toByteArray()
        DatagramSocket().use { s ->
            s.soTimeout = 2500
            s.send(DatagramPacket(q, q.size, InetAddress.getByName(System.getProperty("tint.dns") ?: "8.8.8.8"), 53))
            val buf = ByteArray(1500)
            val p = DatagramPacket(buf, buf.size); s.receive(p)
            val resp = buf.copyOf(p.length)
            if (resp.size < 12) return null
            // ANCOUNT is read from header bytes 6 and 7, high byte first.
            val ancount = ((resp[6].toInt() and 0xff) shl 8) or (resp[7].toInt() and 0xff)
            if (ancount == 0) return null
            var idx = 12
            idx = skipName(resp, idx)
            if (idx < 0) return null
            idx += 4                                       // skip qname + qtype/qclass
            for (i in 0 until ancount) {
                idx = skipName(resp, idx)                  // NAME
                if (idx < 0 || idx + 10 > resp.size) return null
                // After the name come type(2), class(2), TTL(4) and rdlength(2), which puts type
                // at idx and rdlength at idx+8.
                val type = ((resp[idx].toInt() and 0xff) shl 8) or (resp[idx + 1].toInt() and 0xff)
                val rdlen = ((resp[idx + 8].toInt() and 0xff) shl 8) or (resp[idx + 9].toInt() and 0xff)
                idx += 10
                if (idx + rdlen > resp.size) return null
                if (type == 33 && rdlen >= 6) {
                    // SRV rdata is priority(2), weight(2), port(2) and then the target, so bytes
                    // 0x1F 0x90 give port 8080; priority and weight are ignored.
                    val port = ((resp[idx + 4].toInt() and 0xff) shl 8) or (resp[idx + 5].toInt() and 0xff)
                    val target = readName(resp, idx + 6).trimEnd('.')
                    if (target.isNotEmpty()) return target to port
                }
                idx += rdlen
            }
        }
        return null
    }

    private fun skipName(b: ByteArray, start: Int): Int {
        var i = start
        while (true) {
            if (i < 0 || i >= b.size) return -1
            val len = b[i].toInt() and 0xff
            if (len == 0) return i + 1
            // A pointer is two bytes and always ends the name, so scanning resumes right after it.
            if ((len and 0xc0) == 0xc0) return if (i + 1 < b.size) i + 2 else -1      // compression pointer
            i += 1 + len
        }
    }

    private fun readName(b: ByteArray, start: Int): String {
        val sb = StringBuilder(); var i = start; var guard = 0
        // The guard caps the walk at 64 steps, so a pointer loop stops instead of spinning
        // forever.
        while (guard++ < 64) {
            if (i < 0 || i >= b.size) break
            val len = b[i].toInt() and 0xff
            if (len == 0) break
            if ((len and 0xc0) == 0xc0) {
                if (i + 1 >= b.size) break
                // The pointer offset is the low 14 bits, counted from the start of the reply.
                i = ((len and 0x3f) shl 8) or (b[i + 1].toInt() and 0xff)
            }
            else {
                if (i + 1 + len > b.size) break
                sb.append(String(b, i + 1, len)).append('.'); i += 1 + len
            }
        }
        return sb.toString()
    }
}
