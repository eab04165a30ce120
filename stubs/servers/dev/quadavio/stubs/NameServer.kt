// Stands in for the DNS resolver Dns.srv asks (8.8.8.8 in the app; the tint.dns setting points it
// here): answers SRV queries over UDP port 53 from the records a run registers, and says "no such
// name" for the rest.
package dev.quadavio.stubs

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/** A resolver on UDP [address]:53, by default the address tint.dns names. */
class NameServer(address: String = System.getProperty("tint.dns") ?: "127.0.0.1") : Closeable {
    private val socket = DatagramSocket(null as InetSocketAddress?).apply {
        reuseAddress = true; bind(InetSocketAddress(InetAddress.getByName(address), 53))
    }
    private val records = ConcurrentHashMap<String, Pair<String, Int>>()

    /** Makes [name] (e.g. _minecraft._tcp.play.example) an SRV record pointing at [target]:[port]. */
    fun srv(name: String, target: String, port: Int) { records[name.lowercase().trimEnd('.')] = target to port }

    init {
        Thread({
            val buf = ByteArray(512)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                if (runCatching { socket.receive(p) }.isFailure) break
                val a = runCatching { answer(buf.copyOf(p.length)) }.getOrNull() ?: continue
                runCatching { socket.send(DatagramPacket(a, a.size, p.socketAddress)) }
            }
        }, "name server").apply { isDaemon = true }.start()
    }

    private fun answer(q: ByteArray): ByteArray {
        // The question's name, label by label, then QTYPE and QCLASS.
        val labels = ArrayList<String>(); var i = 12
        while (q[i].toInt() != 0) { val n = q[i].toInt() and 0xff; labels += String(q, i + 1, n); i += 1 + n }
        val end = i + 5
        val type = ((q[i + 1].toInt() and 0xff) shl 8) or (q[i + 2].toInt() and 0xff)
        val rec = records[labels.joinToString(".").lowercase()]?.takeIf { type == 33 }
        val out = ByteArrayOutputStream()
        out.write(q, 0, 2)                                          // the query's id
        out.write(0x80 or (q[2].toInt() and 0x01)); out.write(if (rec != null) 0x80 else 0x83) // answer, RD as asked, RA, NXDOMAIN if none
        out.write(byteArrayOf(0, 1, 0, if (rec != null) 1 else 0, 0, 0, 0, 0))
        out.write(q, 12, end - 12)                                  // the question, as asked
        if (rec != null) {
            val target = ByteArrayOutputStream()
            rec.first.trimEnd('.').split('.').forEach { target.write(it.length); target.write(it.toByteArray()) }
            target.write(0)
            out.write(byteArrayOf(0xc0.toByte(), 12, 0, 33, 0, 1, 0, 0, 0x01, 0x2c)) // name -> question, SRV, IN, TTL 300
            val len = 6 + target.size()
            out.write(len shr 8); out.write(len and 0xff)
            out.write(byteArrayOf(0, 0, 0, 5))                      // priority 0, weight 5
            out.write(rec.second shr 8); out.write(rec.second and 0xff)
            target.writeTo(out)
        }
        return out.toByteArray()
    }

    override fun close() = socket.close()
}
