// Stands in for the mod index, https://mod-index.example/index.json (Registry.INDEX), and for the
// GitHub release downloads (https://github.com/.../releases/download/...) its files are served from.
package dev.quadavio.stubs

import org.json.JSONArray
import org.json.JSONObject

/** The published index: the projects a run adds, each with one version and its file. */
object ModIndex : Host {
    private val projects = mutableListOf<JSONObject>()
    private val revoked = mutableListOf<JSONObject>()

    /**
     * Lists [p] (id, name, kind, summary, description, icon, downloads, authors, license, source)
     * with one version: [version] (api, capabilities, published) and its file [data] as [fileName],
     * released as [tag] of GitHub's [repo], with its size and SHA-256. Returns the entry.
     */
    @Synchronized fun add(
        p: JSONObject, fileName: String, data: ByteArray, version: JSONObject = JSONObject(),
        repo: String = p.optString("id") + "/" + p.optString("id"), tag: String = "v1",
    ): JSONObject {
        val url = Files.put("github.com", "$repo/releases/download/$tag/$fileName", data)
        version.put("file", JSONObject().put("name", fileName).put("url", url).put("size", data.size).put("sha256", hex("SHA-256", data)))
        if (!version.has("published")) version.put("published", now())
        projects += p.put("versions", JSONArray().put(version))
        return p
    }

    /** Revokes the file of [id] with [sha256], or every file of [id] when it is empty. */
    @Synchronized fun revoke(id: String, sha256: String = "") { revoked += JSONObject().put("id", id).put("sha256", sha256) }

    @Synchronized override fun serve(c: Call) = if (c.path != "/index.json") notFound()
        else answer(JSONObject().put("schema", 1).put("projects", JSONArray(projects)).put("revoked", JSONArray(revoked)))

    @Synchronized override fun clear() { projects.clear(); revoked.clear() }
}
