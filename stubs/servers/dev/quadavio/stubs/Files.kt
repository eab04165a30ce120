// Stands in for the hosts that serve plain files: Modrinth's CDN (cdn.modrinth.com), CurseForge's
// (edge.forgecdn.net, mediafilez.forgecdn.net), GitHub release downloads (github.com), the builds on
// downloads.example and any picture a run puts up; each at its URL, with its true length.
package dev.quadavio.stubs

import java.util.concurrent.ConcurrentHashMap
import okhttp3.HttpUrl

object Files : Host {
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** Serves [data] at https://[host]/[path]; returns that URL. */
    fun put(host: String, path: String, data: ByteArray): String {
        val url = HttpUrl.Builder().scheme("https").host(host).addPathSegments(path).build()
        files[host + "/" + url.pathSegments.joinToString("/")] = data
        return url.toString()
    }

    fun has(c: Call) = files.containsKey(c.host + c.path)

    override fun serve(c: Call) = files[c.host + c.path]?.let(::bytes) ?: notFound()

    override fun clear() = files.clear()
}
