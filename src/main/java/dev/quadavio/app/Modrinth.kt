package dev.quadavio.app

import org.json.JSONArray
import org.json.JSONObject

// Modrinth client, straight against its public API (v2). Search answers with an
// object, version lists and project lists with arrays.
internal object Modrinth {
    private fun get(path: String, params: List<Pair<String, String>> = emptyList()): Any {
        // Only values are encoded; keys go in raw. With no params, no "?" is added.
        val query = params.joinToString("&") { (key, value) -> "$key=${Net.enc(value)}" }
        val url = "https://api.modrinth.com/v2$path" + if (query.isEmpty()) "" else "?$query"
        try {
            return Net.json(url)
        } catch (exception: Exception) {
            // An HTTP 429 (too many requests) becomes a wait message. Other messages name
            // Modrinth instead of "the server".
            val text = if (exception.message?.contains("429") == true)
                "asked to wait a minute"
            else (exception.message ?: "no connection").replace("the server", "Modrinth")
            throw Exception(text)
        }
    }

    private fun obj(path: String, params: List<Pair<String, String>> = emptyList()) =
        get(path, params) as? JSONObject ?: throw Exception("an answer it couldn't read")

    private fun arr(path: String, params: List<Pair<String, String>> = emptyList()) =
        get(path, params) as? JSONArray ?: throw Exception("an answer it couldn't read")

    /** A search hit or a project object: the hit names its id project_id and its licence by id. */
    private fun project(h: JSONObject): Project {
        val id = s(h, "project_id").ifEmpty { s(h, "id") }
        val kind = s(h, "project_type")
        return Project(
            id, s(h, "title"), kind, s(h, "description"),
            icon = https(s(h, "icon_url")), downloads = h.optLong("downloads"), authors = s(h, "author"),
            licence = h.optJSONObject("license")?.let { s(it, "name") } ?: s(h, "license"),
            mr = id, src = "modrinth",
            page = "https://modrinth.com/$kind/" + s(h, "slug").ifEmpty { id },
            picture = https(s(h, "featured_gallery").ifEmpty { h.optJSONArray("gallery")?.optString(0) ?: "" }),
            published = s(h, "date_created"),
        )
    }

    private fun search(kinds: List<String>, q: String, index: String, offset: Int, limit: Int): JSONObject {
        // One inner facet array ORs the kinds together.
        val facets = JSONArray().put(JSONArray(kinds.map { "project_type:$it" })).toString()
        return obj("/search", listOf(
            "query" to q, "facets" to facets, "index" to index,
            "offset" to offset.toString(), "limit" to limit.toString()))
    }

    private fun items(d: JSONObject): List<Project> {
        val arr = d.optJSONArray("hits") ?: return emptyList()
        // Advantage mods are left out by name and page.
        return (0 until arr.length())
            .map { project(arr.getJSONObject(it)) }.filter { it.mr.isNotEmpty() && it.name.isNotEmpty() && !unfairName(it) }
    }

    fun searchPage(kinds: List<String>, q: String, sort: Int, offset: Int, limit: Int): Triple<List<Project>, Long, Int> {
        val d = search(kinds, q, if (sort == 1) "newest" else "downloads", offset, limit)
        return Triple(items(d), d.optLong("total_hits"), d.optJSONArray("hits")?.length() ?: 0)
    }

    /** Modrinth has no name order: the 500 most downloaded are read, 100 a page, then sorted. */
    fun searchAz(kinds: List<String>, q: String): Pair<List<Project>, Long> {
        val out = mutableListOf<Project>()
        var total = 0L
        var offset = 0
        do {
            val d = search(kinds, q, "downloads", offset, 100)
            val got = d.optJSONArray("hits")?.length() ?: 0
            out += items(d); total = d.optLong("total_hits"); offset += got
        } while (got > 0 && offset < minOf(total, 500L))
        return out.sortedWith(ModrinthSearchAzComparator()) to total
    }

    fun details(p: Project): Details {
        val d = obj("/project/" + Net.enc(p.mr))
        val l = d.optJSONObject("license") ?: JSONObject()
        return Details(s(d, "body"), s(l, "name"), https(s(l, "url")), https(s(d, "source_url")))
    }

    /** The newest version with a .zip file that carries a checksum, with that file (the primary one first). */
    private fun pick(p: Project): Pair<JSONObject, JSONObject>? {
        val versions = arr("/project/" + Net.enc(p.mr) + "/version")
        for (i in 0 until versions.length()) {
            val v = versions.optJSONObject(i) ?: continue
            val files = v.optJSONArray("files") ?: continue
            val f = (0 until files.length()).mapNotNull { files.optJSONObject(it) }
                .sortedByDescending { it.optBoolean("primary") }
                .firstOrNull { f ->
                    val h = f.optJSONObject("hashes") ?: JSONObject()
                    s(f, "filename").lowercase().endsWith(".zip") && https(s(f, "url")).isNotEmpty() &&
                        (s(h, "sha512").length == 128 || s(h, "sha1").length == 40)
                } ?: continue
            return v to f
        }
        return null
    }

    /** The required dependencies of the version pickFile takes; none when there is no such version. */
    fun requirements(p: Project): Reqs {
        val v = pick(p)?.first ?: return Reqs()
        val a = v.optJSONArray("dependencies") ?: JSONArray()
        // Dependencies that name only a version, not a project, are dropped.
        val ids = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .filter { s(it, "dependency_type") == "required" }.map { s(it, "project_id") }
            .filter { it.isNotEmpty() }.distinct()
        if (ids.isEmpty()) return Reqs()
        val found = arr("/projects", listOf("ids" to JSONArray(ids).toString())).let { r ->
            (0 until r.length()).mapNotNull { r.optJSONObject(it) }.associateBy { s(it, "id") }
        }
        // A project Modrinth doesn't return is still a requirement, named by its id.
        return Requirements.sort(ids.map { id ->
            val o = found[id]
            if (o == null) Dep(Project(id, id, "", mr = id, src = "modrinth"), "", "")
            else project(o).let { Dep(it, s(o, "slug"), it.kind) }
        })
    }

    fun pickFile(p: Project): FileRef {
        val (_, f) = pick(p)
            ?: throw Exception(p.name + if (p.kind == "shader") " has no .zip shader pack on Modrinth." else " has no .zip file on Modrinth.")
        val h = f.optJSONObject("hashes") ?: JSONObject()
        val sha512 = s(h, "sha512").lowercase()
        return if (sha512.length == 128) FileRef(s(f, "filename"), s(f, "url"), f.optLong("size"), "SHA-512", sha512)
        else FileRef(s(f, "filename"), s(f, "url"), f.optLong("size"), "SHA-1", s(h, "sha1").lowercase())
    }
}
