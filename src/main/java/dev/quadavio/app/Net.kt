/*
 * Sends each GET through open(), which sets timeouts and headers, and bytes() streams the reply
 * into a growing buffer. json() calls bytes() and picks the array or object parser by the first
 * character; obj() accepts only an object.
 */
package dev.quadavio.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Small HTTP client. Downloads are read into memory with a byte cap per
 * request; failures come back as short messages, a 429 as "429".
 */
object Net {
    const val SITE = "https://site.example"

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 20_000
        setRequestProperty("User-Agent", UA)
        setRequestProperty("Accept", "application/json, */*")
    }

    private const val UA = "Tint-Android (+https://site.example)"

    fun bytes(url: String, max: Long, progress: ((Long) -> Unit)? = null): ByteArray {
        val con = open(url)
        try {
            // Any exception thrown while reading the status becomes "no connection".
            val code = try { con.responseCode } catch (e: Exception) { throw Exception("no connection") }
            if (code != HttpURLConnection.HTTP_OK) throw Exception(if (code == 429) "429" else "the server answered $code")
            val len = con.contentLengthLong
            // contentLengthLong is -1 when the size isn't given, so this check only catches a
            // declared size over max; the loop catches the real overrun.
            if (len > max) throw Exception("the file is bigger than it said")
            // Presizes only for a declared length of 1 to 64 MiB (0x4000000); otherwise it starts
            // at 64 KiB and grows.
            val out = ByteArrayOutputStream(if (len in 1..0x4000000) len.toInt() else 65536)
            val buf = ByteArray(65536)
            var got = 0L
            con.inputStream.use { input ->
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    got += n
                    if (got > max) throw Exception("the file is bigger than it said")
                    out.write(buf, 0, n)
                    progress?.invoke(got)
                }
            }
            return out.toByteArray()
        } finally { con.disconnect() }
    }

    fun json(url: String): Any {
        // 16L shl 20 caps JSON replies at 16 MiB.
        val text = bytes(url, 16L shl 20).decodeToString().trim()
        return if (text.startsWith("[")) JSONArray(text) else JSONObject(text)
    }

    fun obj(url: String): JSONObject = json(url) as? JSONObject
        ?: throw Exception("an answer it couldn't read")

    /**
     * URLEncoder turns spaces into "+" and a literal "+" into "%2B", so this replace changes only
     * spaces.
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
