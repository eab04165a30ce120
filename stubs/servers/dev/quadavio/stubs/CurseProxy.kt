// Stands in for the app's CurseForge proxy, https://cf-proxy.example/api/cf (CurseForge.get: /search,
// /project/{id}, /pick/{id}), and for CurseForge's file CDN (https://edge.forgecdn.net/files/...).
package dev.quadavio.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object CurseProxy : Host {
    private val projects = mutableListOf<JSONObject>()
    private var next = 1000L

    /**
     * Adds [p] as the proxy lists it (name, kind "shader" or "resourcepack", summary, icon, downloads,
     * authors, license, source, page, picture, published, dist, slug, body; deps as cf ids or as
     * objects), with [data] as its file [fileName] when given, on the CDN with its size and SHA-1.
     * The cf id is p's own or the next number; returns it.
     */
    @Synchronized fun add(p: JSONObject, fileName: String? = null, data: ByteArray? = null): String {
        val cf = p.optString("cf").ifEmpty { (++next).toString() }
        p.put("cf", cf)
        if (!p.has("published")) p.put("published", now())
        if (fileName != null && data != null) {
            val id = ++next
            p.put("file", JSONObject().put("name", fileName).put("size", data.size).put("sha1", hex("SHA-1", data))
                .put("url", Files.put("edge.forgecdn.net", "files/${id / 1000}/${id % 1000}/$fileName", data)))
        }
        projects += p
        return cf
    }

    private fun find(cf: String) = projects.firstOrNull { it.optString("cf") == cf }

    /** The project's deps, each id filled in from the project it names. */
    private fun deps(p: JSONObject) = JSONArray(p.optJSONArray("deps")?.let { a ->
        (0 until a.length()).map { i ->
            a.opt(i) as? JSONObject ?: a.getString(i).let { cf ->
                val d = find(cf) ?: JSONObject()
                JSONObject().put("cf", cf).put("name", d.optString("name")).put("kind", d.optString("kind"))
                    .put("slug", d.optString("slug")).put("dist", d.optBoolean("dist", true)).put("page", d.optString("page"))
            }
        }
    }.orEmpty())

    @Synchronized override fun serve(c: Call): MockResponse {
        val s = c.seg.takeIf { it.take(2) == listOf("api", "cf") }?.drop(2) ?: return notFound()
        if (s == listOf("search")) return search(c)
        val p = (if (s.size == 2) find(s[1]) else null) ?: return notFound()
        return when (s[0]) {
            "project" -> answer(JSONObject().put("body", p.optString("body")).put("license", p.optString("license")).put("source", p.optString("source")))
            // The file, or none: true; dist says whether CurseForge lets it be downloaded elsewhere.
            "pick" -> answer((p.optJSONObject("file")?.let { JSONObject(it.toString()) } ?: JSONObject().put("none", true))
                .put("dist", p.optBoolean("dist", true)).put("deps", deps(p)))
            else -> notFound()
        }
    }

    /** Projects of the kind asked for matching every word, by downloads, newest or name, a page of them. */
    private fun search(c: Call): MockResponse {
        val words = words(c.q("q"))
        val hits = projects.filter { p ->
            (c.q("kind") ?: p.optString("kind")) == p.optString("kind") &&
                words.all { it in (p.optString("name") + " " + p.optString("summary")).lowercase() }
        }
        val sorted = when (c.q("sort")) {
            "newest" -> hits.sortedByDescending { it.optString("published") }
            "name" -> hits.sortedBy { it.optString("name").lowercase() }
            else -> hits.sortedByDescending { it.optLong("downloads") }
        }
        val page = sorted.drop(c.q("index")?.toIntOrNull() ?: 0).take((c.q("size")?.toIntOrNull() ?: 50).coerceIn(0, 50))
        val items = page.map { p -> JSONObject(p.toString()).apply { remove("body"); remove("file"); put("deps", deps(p)) } }
        return answer(JSONObject().put("items", JSONArray(items)).put("total", hits.size).put("raw", page.size))
    }

    @Synchronized override fun clear() { projects.clear() }
}
