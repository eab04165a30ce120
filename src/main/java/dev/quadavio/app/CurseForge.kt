/*
 * Fetches CurseForge project data through a proxy and turns its JSON into Project, Dep, Details
 * and FileRef values. Every public call goes through get, which builds the query string and
 * rewrites failure messages. Search results pass through items and project, and dependency arrays
 * pass through deps before Requirements.sort. Both requirements and pickFile read the same
 * "/pick/" endpoint. Only pickFile checks that the file may be downloaded from outside CurseForge
 * and lies on the CDN.
 */
package dev.quadavio.app

import org.json.JSONArray
import org.json.JSONObject

// CurseForge client. Every call goes through the app's proxy API, which
// answers with JSON objects.
internal object CurseForge {
    private fun get(path: String, params: List<Pair<String, String>> = emptyList()): JSONObject {
        // Only values are encoded; keys are sent as written.
        val query = params.joinToString("&") { (key, value) -> "$key=${Net.enc(value)}" }
        val url = "https://cf-proxy.example/api/cf$path" + if (query.isEmpty()) "" else "?$query"
        try {
            return Net.obj(url)
        } catch (exception: Exception) {
            // A message containing 429 becomes a wait notice. Otherwise "the server" is renamed to
            // CurseForge, and a null message reads "no connection".
            val text = if (exception.message?.contains("429") == true)
                "asked to wait a minute"
            else (exception.message ?: "no connection").replace("the server", "CurseForge")
            throw Exception(text)
        }
    }

    private fun deps(a: JSONArray?): List<Dep> {
        if (a == null) return emptyList()
        return (0 until a.length()).mapNotNull { i ->
            val d = a.getJSONObject(i)
            val cf = s(d, "cf")
            // Ids that are empty or contain a non-digit, such as "12a", are dropped, so every
            // "cf-" id built here is all digits.
            if (cf.isEmpty() || !cf.all { it.isDigit() }) return@mapNotNull null
            val kind = s(d, "kind")
            // The Dep and its Project share the same dist flag, which is false when absent.
            Dep(
                Project("cf-$cf", s(d, "name").ifEmpty { cf }, kind, mr = "cf-$cf", src = "curseforge", dist = d.optBoolean("dist", false), page = https(s(d, "page"))),
                s(d, "slug"), kind, d.optBoolean("dist", false))
        }
    }

    fun requirements(p: Project): Reqs {
        val d = get("/pick/" + Net.enc(p.cfId))
        return Requirements.sort(deps(d.optJSONArray("deps")))
    }

    private fun project(h: JSONObject): Project {
        val cf = s(h, "cf")
        val a = h.optJSONArray("authors")
        val deps = deps(h.optJSONArray("deps"))
        // Any kind other than "shader" becomes "resourcepack". Empty author strings are skipped,
        // and reqs stays null when there are no deps.
        return Project(
            "cf-$cf", s(h, "name"),
            if (s(h, "kind") == "shader") "shader" else "resourcepack",
            s(h, "summary"), icon = https(s(h, "icon")), downloads = h.optLong("downloads"),
            authors = (0 until (a?.length() ?: 0)).mapNotNull { i -> a!!.optString(i).ifEmpty { null } }.joinToString(", "),
            licence = s(h, "license"), source = https(s(h, "source")),
            mr = "cf-$cf", src = "curseforge", dist = h.optBoolean("dist", false),
            page = https(s(h, "page")), picture = https(s(h, "picture")), published = s(h, "published"),
            reqs = if (deps.isEmpty()) null else Requirements.sort(deps)
        )
    }

    private fun items(d: JSONObject): List<Project> {
        val arr = d.optJSONArray("items") ?: return emptyList()
        // Projects with an empty cfId or name are left out.
        return (0 until arr.length())
            .map { project(arr.getJSONObject(it)) }.filter { it.cfId.isNotEmpty() && it.name.isNotEmpty() }
    }

    fun searchPage(kind: String, q: String, sort: Int, offset: Int, limit: Int): Triple<List<Project>, Long, Int> {
        // A sort of 1 asks for newest; any other value asks for most downloads.
        val d = get("/search", listOf(
            "kind" to kind, "q" to q,
            "sort" to if (sort == 1) "newest" else "downloads",
            "index" to offset.toString(), "size" to limit.toString()))
        return Triple(items(d), d.optLong("total"), d.optInt("raw"))
    }

    fun searchAz(kind: String, q: String): Pair<List<Project>, Long> {
        // No index or size is sent, so the proxy decides how many items come back.
        val d = get("/search", listOf("kind" to kind, "q" to q, "sort" to "name"))
        return items(d) to d.optLong("total")
    }

    fun details(p: Project): Details {
        val d = get("/project/" + Net.enc(p.cfId))
        // The licence URL is always left empty.
        return Details(s(d, "body"), s(d, "license"), "", https(s(d, "source")))
    }

    fun pickFile(p: Project): FileRef {
        val d = get("/pick/" + Net.enc(p.cfId))
        if (d.optBoolean("none"))
            throw Exception(p.name + if (p.kind == "shader") " has no .zip shader pack for 1.13 or later." else " has no version for 1.13 or later.")
        if (!d.optBoolean("dist")) throw Exception(p.name + "'s author keeps downloads on CurseForge. Get it from its CurseForge page.")
        val name = s(d, "name")
        val url = s(d, "url")
        val sha1 = s(d, "sha1").lowercase()
        // The URL must start with one of the two forgecdn file paths.
        val onCdn = url.startsWith("https://edge.forgecdn.net/files/") || url.startsWith("https://mediafilez.forgecdn.net/files/")
        // The name check ignores case, and a hash must be exactly 40 characters.
        if (!name.lowercase().endsWith(".zip") || !onCdn || sha1.length != 40)
            throw Exception(p.name + "'s file isn't a .zip on CurseForge's CDN.")
        return FileRef(name, url, d.optLong("size"), "SHA-1", sha1)
    }
}
