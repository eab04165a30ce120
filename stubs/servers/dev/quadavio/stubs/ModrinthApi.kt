// Stands in for Modrinth's API v2 (https://api.modrinth.com/v2: search, project, project/{id}/version,
// projects) and its CDN (https://cdn.modrinth.com/data/...), for the projects and versions a run adds.
package dev.quadavio.stubs

import java.security.SecureRandom
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

object ModrinthApi : Host {
    private val projects = mutableListOf<JSONObject>()
    private val versions = mutableMapOf<String, MutableList<JSONObject>>()
    private val random = SecureRandom()

    /** A new id in Modrinth's form: 8 base-62 characters. */
    private fun id() = (1..8).map { "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"[random.nextInt(62)] }.joinToString("")

    /**
     * Adds [p] as /v2/project shows it (title, description, body, project_type, downloads, icon_url,
     * author, license {id, name, url}, source_url, gallery [{url, featured}], categories...); id,
     * slug and date_created are made when missing. Returns it.
     */
    @Synchronized fun add(p: JSONObject): JSONObject {
        if (!p.has("id")) p.put("id", id())
        if (!p.has("slug")) p.put("slug", p.optString("title").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'))
        if (!p.has("date_created")) p.put("date_created", now())
        projects += p
        return p
    }

    /**
     * Adds a version of project [project] (id or slug) whose one, primary file is [data] as [fileName],
     * served from the CDN with its size, SHA-1 and SHA-512; [deps] maps project ids to dependency
     * types ("required", "optional"...). Returns the version.
     */
    @Synchronized fun addVersion(
        project: String, fileName: String, data: ByteArray, deps: Map<String, String> = emptyMap(),
        number: String = "1.0.0", published: String = now(),
    ): JSONObject {
        val pid = find(project)?.getString("id") ?: error("no project $project")
        val vid = id()
        val file = JSONObject().put("url", Files.put("cdn.modrinth.com", "data/$pid/versions/$vid/$fileName", data))
            .put("filename", fileName).put("primary", true).put("size", data.size)
            .put("hashes", JSONObject().put("sha512", hex("SHA-512", data)).put("sha1", hex("SHA-1", data)))
        val v = JSONObject().put("id", vid).put("project_id", pid).put("version_number", number).put("date_published", published)
            .put("files", JSONArray().put(file))
            .put("dependencies", JSONArray(deps.map { (d, type) -> JSONObject().put("project_id", d).put("dependency_type", type) }))
        versions.getOrPut(pid) { mutableListOf() } += v
        return v
    }

    private fun find(key: String) = projects.firstOrNull { it.optString("id") == key || it.optString("slug") == key }

    @Synchronized override fun serve(c: Call): MockResponse {
        val s = c.seg.takeIf { it.firstOrNull() == "v2" }?.drop(1) ?: return notFound()
        return when {
            s == listOf("search") -> search(c)
            s == listOf("projects") -> JSONArray(c.q("ids") ?: "[]").let { ids -> answer(JSONArray((0 until ids.length()).mapNotNull { find(ids.getString(it)) })) }
            s.size == 2 && s[0] == "project" -> find(s[1])?.let { answer(it) } ?: notFound()
            s.size == 3 && s[0] == "project" && s[2] == "version" -> find(s[1])?.let { p ->
                answer(JSONArray(versions[p.getString("id")].orEmpty().reversed().sortedByDescending { it.getString("date_published") }))
            } ?: notFound()
            else -> notFound()
        }
    }

    /** A project as search shows it: project_id, the license by id, the gallery as URLs, no body. */
    private fun hit(p: JSONObject) = JSONObject(p.toString()).apply {
        put("project_id", remove("id")); remove("body")
        p.optJSONObject("license")?.let { put("license", it.optString("id")) }
        val pics = p.optJSONArray("gallery")?.let { g -> (0 until g.length()).map { g.getJSONObject(it) } }.orEmpty()
        put("gallery", JSONArray(pics.map { it.optString("url") }))
        put("featured_gallery", pics.firstOrNull { it.optBoolean("featured") }?.optString("url") ?: JSONObject.NULL)
    }

    /** Matches every word of the query, keeps hits that meet each facet group (any of its "key:value"s), sorts and pages them. */
    private fun search(c: Call): MockResponse {
        val words = words(c.q("query"))
        val facets = JSONArray(c.q("facets") ?: "[]").let { f -> (0 until f.length()).map { f.getJSONArray(it) } }
        fun meets(h: JSONObject, facet: String): Boolean {
            val v = h.opt(facet.substringBefore(':')); val want = facet.substringAfter(':')
            return if (v is JSONArray) (0 until v.length()).any { v.optString(it) == want } else v?.toString() == want
        }
        val hits = projects.map(::hit).filter { h ->
            val text = listOf("title", "description", "slug", "author").joinToString(" ") { h.optString(it) }.lowercase()
            words.all { it in text } && facets.all { any -> (0 until any.length()).any { meets(h, any.getString(it)) } }
        }
        val sorted = when (c.q("index")) {
            "newest" -> hits.sortedByDescending { it.optString("date_created") }
            "updated" -> hits.sortedByDescending { it.optString("date_modified", it.optString("date_created")) }
            "follows" -> hits.sortedByDescending { it.optLong("follows") }
            "downloads" -> hits.sortedByDescending { it.optLong("downloads") }
            else -> hits.sortedWith(compareByDescending<JSONObject> { h -> words.count { it in h.optString("title").lowercase() } }
                .thenByDescending { it.optLong("downloads") })
        }
        val offset = c.q("offset")?.toIntOrNull() ?: 0
        val limit = (c.q("limit")?.toIntOrNull() ?: 10).coerceIn(0, 100)
        return answer(JSONObject().put("hits", JSONArray(sorted.drop(offset).take(limit)))
            .put("offset", offset).put("limit", limit).put("total_hits", hits.size))
    }

    @Synchronized override fun clear() { projects.clear(); versions.clear() }
}
