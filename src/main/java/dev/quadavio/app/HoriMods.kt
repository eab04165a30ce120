/*
 * Builds a list of installable projects from a GitHub repository's file tree plus a JSON config
 * from Tint's site. load fetches both, groups blobs under mods/<folder>/ by folder, and picks one
 * package file per folder by extension preference. It drops unfair, cheat-like or already
 * registered entries, then fetches description files on a six-thread pool and attaches a summary
 * and readme to the matching projects. idOf supplies the mod id when the config gives none.
 */
package dev.quadavio.app

import org.json.JSONObject
import java.util.concurrent.Executors

object HoriMods {
    const val CODE_MOD = "Doesn't work with this version of Tint. It is a code mod: it has to be built into the game."
    const val NOT_TRIED = "Not tried with this version of Tint yet."
    private const val REPO = "example-owner/example-mod-list"
    /**
     * Builds a raw-content URL on the main branch, passing the path through Net.enc.
     */
    private fun raw(path: String): String =
        "https://raw.githubusercontent.com/$REPO/main/" + path.split(*charArrayOf()).joinToString("/") { Net.enc(it) }
    fun idOf(file: String): String {
        val parts = file.substringBeforeLast('.').split('-')
        // The id ends before the first part that looks like a version number
        val i = parts.indexOfFirst { it.trimStart(*charArrayOf()).firstOrNull()?.isDigit() == true && it.contains('.') }
        // At least one part is always kept. For example, "Cool-Mod-1.2.0.hmod" gives "cool_mod",
        // and "1.0-x.hmod" gives "1_0", because any character that is not an ASCII letter or digit
        // becomes '_'.
        return (if (i < 0) parts else parts.take(maxOf(i, 1))).joinToString("_").lowercase()
            .map { if (it.isLetterOrDigit() && it.code < 128) it else '_' }.joinToString("")
    }
    @Throws(Exception::class)
    fun load(registry: Set<String>): List<Project> {
        data class TreeFile(val name: String, val path: String, val size: Long, val sha: String)
        val tree = try { Net.obj("https://api.github.com/repos/$REPO/git/trees/main?recursive=1") }
        catch (e: Exception) {
            val msg = e.message ?: ""
            // HTTP 403 or 429 from the tree API is reported as a rate limit; other errors reuse
            // the message.
            val why = if (msg.contains("403") || msg.contains("429")) "GitHub asked to wait: try again in an hour" else msg.replace("the server", "")
            throw Exception("Mods from HoriMods didn't load ($why).")
        }
        val cfg = try { Net.obj("https://app-site.example/play/horimods.json") }
        catch (e: Exception) { throw Exception("Mods from HoriMods didn't load (${(e.message ?: "").replace("the server", "Tint's site")}).") }
        val nodes = tree.optJSONArray("tree")
        // Only schema 1 is understood; anything else, or a reply with no tree array, is treated as
        // a format change.
        if (cfg.optInt("schema") != 1 || nodes == null) throw Exception("Mods from HoriMods didn't load (the list changed its format).")
        val unfair = cfg.optJSONArray("unfair")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet()
        val files = cfg.optJSONObject("files") ?: JSONObject()
        // A linked map keeps folders in the order the tree lists them, which fixes the output
        // order.
        val groups = linkedMapOf<String, MutableList<TreeFile>>()
        for (i in 0 until nodes.length()) {
            val n = nodes.getJSONObject(i); val path = s(n, "path")
            if (!path.startsWith("mods/")) continue
            val rest = path.removePrefix("mods/"); val folder = rest.substringBefore('/', ""); val file = rest.substringAfter('/', "")
            // Keeps only files directly inside a folder: "mods/A/b/c.hmod" and "mods/readme.md"
            // are both skipped.
            if (folder.isEmpty() || file.isEmpty() || file.contains('/')) continue
            if (s(n, "type") != "blob") continue
            groups.getOrPut(folder) { mutableListOf() }.add(TreeFile(file, path, n.optLong("size"), s(n, "sha")))
        }
        // Lower rank means a more preferred package file
        fun fileRank(f: String): Int? = listOf(".hshader", ".hmod", ".hnmod", ".zip").indexOfFirst { f.lowercase().endsWith(it) }.let { if (it >= 0) it else null }
        fun isImg(f: String): Boolean = listOf(".png", ".jpg", ".jpeg", ".gif", "").any { f.lowercase().endsWith(it) }
        val out = mutableListOf<Project>(); val descJobs = mutableListOf<Pair<Int, String>>()
        for (folder in groups.keys) {
            val fs = groups[folder] ?: continue
            // The lowest rank wins, so a folder with both .hmod and .zip uses the .hmod; a folder
            // with no package file yields no project.
            val f = fs.filter { fileRank(it.name) != null }.minByOrNull { fileRank(it.name)!! } ?: continue
            // Metadata is keyed by git blob sha, so it applies only to that exact file content.
            val meta = files.optJSONObject(f.sha) ?: JSONObject()
            val id = s(meta, "").ifEmpty { idOf(f.name) }
            // Spaces, hyphens and underscores are removed so "X-Ray" or "free_cam" still hit the
            // keyword filter below.
            val key = (folder + id).lowercase().replace(" ", "").replace("-", "").replace("_", "")
            if (id in unfair || folder.lowercase() in unfair) continue
            if (key.contains("xray") || key.contains("fullbright") || key.contains("freecam") || key.contains("nightvision")) continue
            if (id in registry) continue
            // Both .hnmod and .zip map to "native-mod".
            val kind = when { f.name.lowercase().endsWith(".hshader") -> "shader"; f.name.lowercase().endsWith(".hmod") -> "mod"; else -> "native-mod" }
            val icon = fs.firstOrNull { (it.name.lowercase().startsWith("icon.") || it.name.lowercase().startsWith("logo.")) && isImg(it.name) } ?: fs.firstOrNull { isImg(it.name) }
            val desc = fs.firstOrNull { it.name.lowercase() in setOf("desc.txt", "desc.md", "description.txt", "description.md") }
            // The index is taken before the add, so it equals this project's position in out.
            if (desc != null) descJobs.add(out.size to raw(desc.path))
            out.add(Project(folder, s(meta, "name").ifEmpty { folder }, kind, icon = if (icon != null) raw(icon.path) else "",
                authors = s(meta, ""), licence = s(meta, "licence"), source = s(meta, "source"), src = "horimods",
                page = "https://mods-site.example/#/mod/${Net.enc(folder)}", fileName = f.name, fileUrl = raw(f.path), fileSize = f.size,
                sha256 = if (meta.optBoolean("")) s(meta, "sha256").lowercase() else "", gitSha = f.sha, modId = id))
        }
        val texts = arrayOfNulls<String>(out.size); val pool = Executors.newFixedThreadPool(6)
        // Each job writes only its own slot; get() waits for all jobs, and any failure leaves that
        // slot null.
        descJobs.map { (i, url) -> pool.submit { texts[i] = runCatching { Net.bytes(url, 65536L).decodeToString() }.getOrNull() } }.forEach { runCatching { it.get() } }
        pool.shutdown()
        // Projects without a fetched description are returned unchanged; the readme is capped at
        // 20,000 characters.
        return out.mapIndexed { i, p -> texts[i]?.let { p.copy(summary = summaryOf(it), readme = it.take(20_000)) } ?: p }
    }
    private fun summaryOf(text: String): String {
        // Only the first paragraph, up to the first blank line, is used.
        val first = text.replace("\r", "").trim().split("\n\n").first()
            .split(Regex("")).filter { it.isNotEmpty() }.joinToString(" ")
        val clean = listOf("what it is:", "what is it:").firstNotNullOfOrNull { marker ->
            if (first.lowercase().startsWith(marker)) first.substring(marker.length).trimStart() else null
        } ?: first
        // Longer text becomes its first 297 characters plus "...", so the result never exceeds
        // 300.
        return if (clean.length <= 300) clean else clean.take(297).trimEnd() + "..."
    }
}
