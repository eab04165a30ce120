/*
 * Keeps discover.json in the game folder as one JSON object keyed by local file name. Each entry
 * records the project id under mr, plus kind, titles, pictures and optional parent and required
 * ids. read treats a missing or unreadable file as empty, and keep and forget rewrite the whole
 * file. removableWith and fileOf combine the entries with whether their files exist on disk.
 */
package dev.quadavio.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** What you chose to keep, recorded in discover.json in the game folder. */
object Kept {
    private fun file(c: Context) = File(Paths.gameDir(c), "discover.json")
    fun read(c: Context): JSONObject = runCatching { JSONObject(file(c).readText()) }.getOrElse { JSONObject() }
    fun keep(c: Context, name: String, p: Project, parent: String = "", requires: List<String> = emptyList()) {
        val k = read(c)
        // Drops any entry for the same mr first, so a project stays recorded under one file name
        // only.
        k.keys().asSequence().toList().forEach { if (k.optJSONObject(it)?.optString("mr") == p.mr) k.remove(it) }
        val entry = JSONObject().put("mr", p.mr).put("kind", p.kind).put("title", p.name).put("page", p.page).put("picture", p.picture).put("icon", p.icon)
        if (parent.isNotEmpty()) entry.put("with", parent)
        if (requires.isNotEmpty()) entry.put("requires", JSONArray(requires))
        k.put(name, entry); file(c).writeText(k.toString(1))
    }
    /** Resource packs kept along with [file] that no other present entry still requires, as file to title pairs. */
    fun removableWith(c: Context, file: String): List<Pair<String, String>> {
        val k = read(c); val entry = k.optJSONObject(file) ?: return emptyList()
        val requires = entry.optJSONArray("requires")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: return emptyList()
        val present = fun(f: String) = File(Packs.dir(c), f).isFile
        // Ids still required by other entries whose files remain in the packs folder.
        val needed = k.keys().asSequence()
            .filter { it != file && present(it) }
            .flatMap { k.optJSONObject(it)?.optJSONArray("requires")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } }.orEmpty() }
            .toSet()
        return k.keys().asSequence().filter { f ->
            val e = k.optJSONObject(f) ?: return@filter false
            // Example: if A requires x and pack P has mr x and a with value, P is listed unless
            // another present entry also requires x.
            e.optString("kind") == "resourcepack" && e.optString("with").isNotEmpty() && e.optString("mr") in requires &&
                e.optString("mr") !in needed && present(f)
        }.map { it to (k.optJSONObject(it)?.optString("title")?.ifEmpty { null } ?: it.removeSuffix(".zip")) }.toList()
    }
    fun forget(c: Context, name: String) { val k = read(c); if (k.has(name)) { k.remove(name); file(c).writeText(k.toString(1)) } }
    /** The local file this project was downloaded as, if the file is still there. */
    fun fileOf(c: Context, k: JSONObject, mr: String): String? = k.keys().asSequence().firstOrNull { name ->
        k.optJSONObject(name)?.optString("mr") == mr && File(if (k.optJSONObject(name)?.optString("kind") == "shader") File(Paths.gameDir(c), "shaderpacks") else Packs.dir(c), name).isFile
    }
}
