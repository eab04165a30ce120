// Stands in for GitHub's git trees API (https://api.github.com/repos/{repo}/git/trees/{ref}) and its
// raw files (https://raw.githubusercontent.com/{repo}/{ref}/{path}), where the HoriMods list lives.
package dev.quadavio.stubs

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** Repositories of files a run puts in; one tree each, whatever ref is asked for. */
object GitHub : Host {
    private val repos = mutableMapOf<String, MutableMap<String, ByteArray>>()

    /** Puts [data] at [path] in [repo] ("owner/name"); returns its git blob sha, as the tree lists it. */
    @Synchronized fun put(repo: String, path: String, data: ByteArray): String {
        repos.getOrPut(repo) { sortedMapOf() }[path] = data
        return blob(data)
    }

    fun blob(data: ByteArray) = hex("SHA-1", "blob ${data.size}\u0000".toByteArray() + data)

    @Synchronized override fun serve(c: Call): MockResponse {
        val s = c.seg
        if (c.host == "raw.githubusercontent.com")
            return (if (s.size > 3) repos["${s[0]}/${s[1]}"]?.get(s.drop(3).joinToString("/")) else null)?.let(::bytes) ?: notFound()
        val files = (if (s.size == 6 && s[0] == "repos" && s[3] == "git" && s[4] == "trees") repos["${s[1]}/${s[2]}"] else null)
            ?: return answer(JSONObject().put("message", "Not Found"), 404)
        // Folders are tree entries of their own; without ?recursive only the top level is listed.
        val dirs = files.keys.flatMap { it.split('/').dropLast(1).runningReduce { a, b -> "$a/$b" } }.toSet()
        val tree = (dirs.map { JSONObject().put("path", it).put("type", "tree") } + files.map { (path, data) ->
            JSONObject().put("path", path).put("type", "blob").put("size", data.size).put("sha", blob(data))
        }).sortedBy { it.getString("path") }.filter { c.q("recursive") != null || '/' !in it.getString("path") }
        return answer(JSONObject().put("tree", JSONArray(tree)).put("truncated", false))
    }

    @Synchronized override fun clear() = repos.clear()
}
