// Stands in for the downloads site: the update manifest https://downloads.example/download/latest.json
// (Updates.LATEST) and the builds it points at.
package dev.quadavio.stubs

import org.json.JSONObject

object Downloads : Host {
    private var latest: JSONObject? = null

    /** Publishes [data] as build [code] ([version]), named [fileName]; the manifest gives its URL and size. Returns the URL. */
    @Synchronized fun publish(version: String, code: Long, fileName: String, data: ByteArray): String {
        val url = Files.put("downloads.example", "download/$fileName", data)
        latest = JSONObject().put("version", version).put("code", code).put("url", url).put("size", data.size)
        return url
    }

    @Synchronized override fun serve(c: Call) = latest?.takeIf { c.path == "/download/latest.json" }
        ?.let { answer(JSONObject().put("android", it)) } ?: notFound()

    @Synchronized override fun clear() { latest = null }
}
