/*
 * Manages resource pack zips in the current instance's resourcepacks folder. Whether a pack is on
 * is stored in the resourcePacks and incompatibleResourcePacks lines of options.txt. When
 * options.txt is missing, each toggle is queued in a pending JSON file keyed by bare file name,
 * and applyPending replays the queue once the file appears. onIds and list merge both sources, so
 * the UI shows queued choices at once. add validates the bytes with check, writes them through a
 * .part file and then enables the pack.
 */
package dev.quadavio.app

import android.app.ActivityManager
import android.content.Context

import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream

import org.json.JSONArray
import org.json.JSONObject

/** Resource packs of the current instance, tracked through the resourcePacks lines of options.txt. */
object Packs {
    /**
     * 48 shl 20 is 50,331,648 bytes, that is 48 MiB.
     */
    const val MAX = 48L shl 20

    fun dir(c: Context) = File(Paths.gameDir(c), "resourcepacks")
    private fun options(c: Context) = File(Paths.gameDir(c), "options.txt")
    private fun pending(c: Context) = File(Paths.gameDir(c), "tint-packs-pending.json")

    private fun readList(lines: List<String>, key: String): MutableList<String> {
        // Only a line starting with the key and a colon counts; a missing line or unparsable JSON
        // both give an empty list.
        val raw = lines.firstOrNull { it.startsWith("$key:") }?.substringAfter(':') ?: return mutableListOf()
        return runCatching {
            val json = JSONArray(raw)
            (0 until json.length()).map { json.getString(it) }.toMutableList()
        }.getOrDefault(mutableListOf())
    }

    /** Enabled pack ids: options.txt merged with the pending edits. */
    fun onIds(c: Context): MutableSet<String> {
        val f = options(c)
        val set = if (f.isFile) readList(f.readLines(), "resourcePacks").toMutableSet() else mutableSetOf<String>()
        // Pending entries use bare file names, so they are prefixed with "file/" to match
        // options.txt ids, and they override what options.txt says.
        for ((n, on) in pendingMap(c)) if (on) set += "file/$n" else set -= "file/$n"
        return set
    }

    fun list(c: Context): List<Pack> {
        val on = onIds(c)
        val meta = Kept.read(c)
        return (dir(c).listFiles() ?: emptyArray<File>())
            .filter { it.isFile && it.name.lowercase().endsWith(".zip") }
            .map { f ->
                val m = meta.optJSONObject(f.name)
                // A blank or absent metadata title falls back to the file name without ".zip", and
                // the icon falls back to "picture", then to "".
                Pack(
                    f.name,
                    "file/${f.name}" in on,
                    m?.let { s(it, "title") }?.ifEmpty { null } ?: f.name.removeSuffix(".zip"),
                    m?.let { s(it, "icon") }?.ifEmpty { null } ?: m?.let { s(it, "picture") } ?: "",
                    f.length(),
                )
            }.sortedBy { it.title.lowercase() }
    }

    /**
     * A missing or malformed pending file reads as an empty map.
     */
    private fun pendingMap(c: Context): Map<String, Boolean> = runCatching {
        val j = JSONObject(pending(c).readText())
        j.keys().asSequence().associateWith { j.getBoolean(it) }
    }.getOrDefault(emptyMap())

    /** Rewrites the pack lists in options.txt; false when options.txt does not exist yet. */
    private fun edit(c: Context, f: (MutableList<String>, MutableList<String>) -> Unit): Boolean {
        val o = options(c)
        if (!o.isFile) return false
        val lines = o.readLines().toMutableList()
        val on = readList(lines, "resourcePacks")
        val inc = readList(lines, "incompatibleResourcePacks")
        f(on, inc)
        // The callback runs first, and "vanilla" is then put at the front if it is absent.
        if ("vanilla" !in on) on.add(0, "vanilla")
        // Ids that are no longer enabled are dropped from the incompatible list, so disabling a
        // pack removes it from both lines.
        inc.retainAll(on.toSet())
        for ((k, v) in listOf("resourcePacks" to on, "incompatibleResourcePacks" to inc)) {
            // JSONArray escapes slashes as "\/", and this turns "file\/x.zip" back into
            // "file/x.zip".
            val jsonV = JSONArray(v).toString().replace("\\/", "/")
            val line = "$k:$jsonV"
            // A line is matched by its text before the first colon, and a missing key is appended
            // at the end.
            val i = lines.indexOfFirst { it.substringBefore(':') == k }
            if (i >= 0) lines[i] = line else lines.add(line)
        }
        val part = File(o.parentFile, "options.txt.part")
        part.writeText(lines.joinToString("\n") + "\n")
        // If the rename fails, the content is copied over options.txt and the .part file is
        // removed.
        if (!part.renameTo(o)) { o.writeText(part.readText()); part.delete() }
        return true
    }

    private fun clearCache(c: Context) {
        val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The cache is left alone while a process named "<package>:game" is running.
        val running = (am.runningAppProcesses ?: emptyList()).any { it.processName == "${c.packageName}:game" }
        if (running) return
        File(Paths.gameDir(c), ".horizon-cache/resourcepacks").deleteRecursively()
    }

    fun setOn(c: Context, file: String, on: Boolean) {
        val id = "file/$file"
        // Removing the id from both lists before re-adding it keeps each id listed once, at the
        // end.
        val ok = edit(c) { r, inc -> r.remove(id); inc.remove(id); if (on) { r += id; inc += id } }
        clearCache(c)
        val m = JSONObject(pendingMap(c))
        // A successful edit clears any queued entry for this file; otherwise the choice is queued.
        if (ok) m.remove(file) else m.put(file, on)
        if (m.length() == 0) pending(c).delete() else pending(c).writeText(m.toString())
    }

    /** Applies the queued edits once options.txt exists. */
    fun applyPending(c: Context) {
        // Returns when nothing is queued, and keeps the queue while options.txt is still missing.
        val m = pendingMap(c).ifEmpty { return }
        if (!options(c).isFile) return
        // Each setOn now edits options.txt and drops its own entry, and the delete then clears
        // whatever remains.
        for ((k, v) in m) setOn(c, k, v)
        pending(c).delete()
    }

    fun remove(c: Context, file: String) {
        // Names with a slash or a leading dot (including "..") are refused before anything is
        // deleted.
        if ('/' in file || file.startsWith(".")) return
        setOn(c, file, false)
        File(dir(c), file).delete()
        Kept.forget(c, file)
    }

    /** Throws unless the zip holds a pack.mcmeta with a non-empty assets/ folder beside it. */
    fun check(bytes: ByteArray) {
        val names = mutableListOf<String>()
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { z ->
                var e = z.nextEntry
                while (e != null) { names += e.name; e = z.nextEntry }
            }
        } catch (e: Exception) { throw Exception("This file is not a .zip file.") }
        if (names.isEmpty()) throw Exception("This file is not a .zip file.")
        // The shallowest pack.mcmeta sets the root: "pack.mcmeta" gives "", and "x/pack.mcmeta"
        // gives "x/".
        val root = names.filter { it == "pack.mcmeta" || it.endsWith("/pack.mcmeta") }
            .map { it.removeSuffix("pack.mcmeta") }
            .minByOrNull { it.length }
            ?: throw Exception("This .zip has no pack.mcmeta, so it is not a resource pack.")
        // At least one file entry, not just a directory entry, must sit under root + "assets/".
        if (names.none { it.startsWith("${root}assets/") && !it.endsWith("/") })
            throw Exception("This pack has no assets folder, so it changes nothing.")
    }

    fun add(c: Context, name: String, bytes: ByteArray) {
        check(bytes)
        val d = dir(c).apply { mkdirs() }
        val part = File(d, "$name.part").apply { writeBytes(bytes) }
        // Any existing file with the same name is deleted first, so the rename can replace it.
        val dest = File(d, name).apply { delete() }
        if (!part.renameTo(dest)) throw Exception("Could not keep the file.")
        // Enables the new pack, or queues that choice if options.txt does not exist yet.
        setOn(c, name, true)
    }
}
