package dev.quadavio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/** Instances: each one is its own game directory, listed in instances.json. */
object Instances {

    const val OWN_PIC = "tint-picture.png"
    /** Built-in pictures; new instances take them in turn. */
    val pics = listOf("art1", "art2", "art3", "hero")

    /** Top-level names that are never copied into a new instance, counted in its size
     *  or packed into its backup. */
    private val notCopied = setOf(
        "instances", "instances.json", "tint-servers.json",
        ".downloads", ".horizon-cache",
        "logs", "crash-reports",
        // The app's own per-instance bookkeeping.
        ".tint"
    )

    /** The phone's own files at the root. They must survive deleting the main instance. */
    private val rootOwn = setOf(
        "instances", "instances.json", "tint-servers.json"
    )

    /** Root of every instance dir. */
    fun root(c: Context): File = File(c.filesDir, "tint").apply { mkdirs() }
    /** The registry file. */
    private fun file(c: Context) = File(root(c), "instances.json")

    /** An id names a dir on disk and is interpolated into a file path, so it is
     *  restricted to lowercase letters and digits. Anything with a separator, a dot
     *  or a colon is rejected. */
    fun valid(id: String): Boolean =
        id.length in 1..24 && id.all { (it in 'a'..'z') || (it in '0'..'9') }

    /** Absolute dir of an instance; "main" is the root itself. */
    fun dir(c: Context, id: String): File =
        if (id == "main") root(c)
        else File(root(c), "instances/$id")

    /** Dir handed to the game, relative to the root: "" for main or an invalid id,
     *  otherwise the instance's subdir. */
    fun launchDir(id: String): String =
        if (id == "main" || !valid(id)) "" else "instances/$id"

    private fun mainOne() = Inst("main", "Tint", "art3", 0, 0)

    /** Never throws: a missing or corrupt registry falls back to the main instance. */
    @Synchronized fun load(c: Context): Pair<List<Inst>, String> {
        // A missing file or bad JSON gives null here, which leads to the main-only fallback.
        val j = runCatching { JSONObject(file(c).readText()) }.getOrNull()
        val a = j?.optJSONArray("list")
        val list = ArrayList<Inst>()
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val id = o.optString("id")
            if (!valid(id)) continue
            // For a repeated id, the first entry wins.
            if (list.any { it.id == id }) continue
            list += Inst(id, o.optString("name").trim().ifEmpty { "Instance" },
                o.optString("pic").ifEmpty { "art3" },
                o.optLong("made"), o.optLong("played"))
        }
        if (list.isEmpty()) list += mainOne()
        var cur = j?.optString("current")
        // A current id that is absent or names no listed instance falls back to the first one.
        if (cur == null || list.none { it.id == cur }) cur = list[0].id
        return list to cur
    }
    fun current(c: Context): String = load(c).second

    @Synchronized private fun save(c: Context, list: List<Inst>, current: String) {
        val target = file(c)
        val arr = JSONArray()
        for (i in list) arr.put(JSONObject().put("id", i.id).put("name", i.name)
            .put("pic", i.pic).put("made", i.made).put("played", i.played))
        // The part file sits next to the registry, so the rename stays within one directory.
        val tmp = File(target.parentFile, "instances.json.part")
        tmp.writeText(JSONObject().put("list", arr).put("current", current).toString(1))
        // Written aside and renamed, so a write cut short does not leave a half-written registry;
        // only if the rename fails is the content copied over directly.
        if (!tmp.renameTo(target)) { target.writeText(tmp.readText()); tmp.delete() }
    }

    /**
     * An unknown id leaves the registry untouched.
     */
    fun pick(c: Context, id: String) { val (l, _) = load(c); if (l.any { it.id == id }) save(c, l, id) }
    private fun edit(c: Context, id: String, f: (Inst) -> Inst) {
        // An unknown id rewrites the registry unchanged.
        val (l, cur) = load(c); save(c, l.map { if (it.id == id) f(it) else it }, cur)
    }

    /** Whitespace-normalised and capped at 40 characters. */
    fun cleanName(name: String): String =
        name.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ").take(40)
    /** False (and changes nothing) for a blank name. */
    fun rename(c: Context, id: String, name: String): Boolean {
        val n = cleanName(name); if (n.isEmpty()) return false
        edit(c, id) { it.copy(name = n) }; return true
    }
    fun setPic(c: Context, id: String, pic: String) = edit(c, id) { it.copy(pic = pic) }
    fun played(c: Context, id: String) = edit(c, id) { it.copy(played = System.currentTimeMillis()) }

    /**
     * Stores a picked image as the instance's own picture. Decoded with a power-of-two
     * sample size, scaled to cover 480x270, centre-cropped to exactly that and saved as PNG.
     *
     * @return null on success, otherwise a sentence to show.
     */
    @Throws(FileNotFoundException::class)
    fun ownPicture(c: Context, id: String, from: Uri): String? {
        val raw = runCatching { c.contentResolver.openInputStream(from)?.use { it.readBytes() } }
            .getOrNull() ?: return "Could not open the picture."
        // 32 shl 20 is 33,554,432 bytes, checked after the whole stream has been read.
        if (raw.size > 32 shl 20) return "Pick a picture under 32 MB."
        // Bound the decode, not the result: decode enough at a power-of-two sample to still
        // cover the target, then finish with a bilinear crop to the exact shape.
        val tw = 480; val th = 270
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
        // The bounds pass reads only the header; a size of zero or less means no decoder took it.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return "This picture can't be read. Pick a PNG, JPEG or WebP."
        var s = 1
        // Doubles the sample while the decode still covers 480x270. A 4000x3000 picture stops at s
        // = 8 and decodes near 500x375, since s = 16 would give 250 wide.
        while (bounds.outWidth / (s * 2) >= tw && bounds.outHeight / (s * 2) >= th) s *= 2
        val src = BitmapFactory.decodeByteArray(
            raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = s })
            ?: return "This picture can't be read. Pick a PNG, JPEG or WebP."
        // Cover the target, then crop the overflow off the centre.
        val k = maxOf(tw.toFloat() / src.width, th.toFloat() / src.height)
        // maxOf keeps rounding from landing a pixel short, so the crop below never runs past the
        // scaled bitmap.
        val sw = maxOf(tw, (src.width * k).roundToInt())
        val sh = maxOf(th, (src.height * k).roundToInt())
        val scaled = Bitmap.createScaledBitmap(src, sw, sh, true)
        // For a 500x375 decode, k = 0.96 gives 480x360, and the crop starts 45 rows down.
        val out = Bitmap.createBitmap(scaled, (sw - tw) / 2, (sh - th) / 2, tw, th)
        val d = dir(c, id).apply { mkdirs() }
        FileOutputStream(File(d, OWN_PIC)).use { out.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The pic is switched to "own" only after the file is written.
        setPic(c, id, "own")
        return null
    }

    private fun newId(): String {
        // The clock in base 36, followed by four digits mixed from the rotated clock and nanoTime.
        val t = System.currentTimeMillis()
        val clock = t.toString(36)
        // floorMod keeps the xor result in 0..9999 even when it is negative, and %04d pads it to
        // four digits. With the base-36 clock, the id stays lowercase letters and digits, so it
        // passes valid().
        val suffix = "%04d".format(Math.floorMod(java.lang.Long.rotateLeft(t, 17) xor System.nanoTime(), 10000L))
        return clock + suffix
    }

    // Case-insensitive: names that differ only in case count as taken.
    private fun isTaken(list: List<Inst>, s: String) = list.any { it.name.equals(s, true) }

    /** base, or base 2, base 3… first one nobody has. */
    fun freeName(list: List<Inst>, base: String): String {
        if (!isTaken(list, base)) return base
        // The sequence is endless, but a finite list always leaves some number free.
        return generateSequence(2) { it + 1 }.map { "$base $it" }.first { !isTaken(list, it) }
    }

    /**
     * New instance. Not a clone: it takes over only some settings of the current
     * instance, and every given mod starts off.
     */
    fun create(c: Context, name: String, mods: List<Mod>): Inst {
        val (list, cur) = load(c)
        val n = cleanName(name).ifEmpty { "Instance" }
        val i = Inst(newId(), freeName(list, n),
            pics[list.size % pics.size], System.currentTimeMillis(), 0)
        val d = dir(c, i.id).apply { mkdirs() }
        // Options of the current instance, without its resource pack lines.
        val opt = File(dir(c, cur), "options.txt")
        if (opt.isFile) File(d, "options.txt").writeText(
            opt.readLines().filterNot {
                it.startsWith("resourcePacks:") || it.startsWith("incompatibleResourcePacks:")
            }.joinToString("\n") + "\n")
        // Graphics settings of the current instance, without the picked shader pack.
        val horizon = File(dir(c, cur), "horizon-graphics.txt")
        if (horizon.isFile) File(d, "horizon-graphics.txt").writeText(
            horizon.readLines().filterNot { it.startsWith("pickedShaderPack:") }
                .joinToString("\n") + "\n")
        // Touch layout and phone settings carry over unchanged.
        for (f in listOf("touch-controls.json", "ios-settings.txt")) {
            val src = File(dir(c, cur), f)
            if (src.isFile) src.copyTo(File(d, f), overwrite = true)
        }
        // Every given mod and every PC-only mod starts off.
        File(d, "horizon-mods.txt").writeText(mods.map { "mod.${it.id}:false" }
            .plus(Mods.pcOnly.map { "mod.$it:false" })
            .joinToString("\n") + "\n")
        // The phone defaults marker carries over as well.
        val marker = File(dir(c, cur), ".tint/phone-defaults-2")
        if (marker.isFile) { File(d, ".tint").mkdirs()
            marker.copyTo(File(d, ".tint/phone-defaults-2"), overwrite = true) }
        // The new instance is added but not picked; current stays as it was. Loaded again, as in
        // duplicate, so that changes made while the files were copied are kept.
        val (l, latest) = load(c)
        save(c, l + i, latest)
        return i
    }

    /** Bytes a file or dir occupies; at the top level the names in notCopied are left out. */
    fun size(f: File, top: Boolean = true): Long = when {
        f.isFile -> f.length()
        // A directory that cannot be listed counts as 0.
        f.isDirectory -> f.listFiles()?.filter { !top || it.name !in notCopied }
            ?.sumOf { size(it, false) } ?: 0L
        else -> 0L
    }

    private fun copyTree(from: File, to: File, top: Boolean, n: IntArray) {
        to.mkdirs()
        for (e in from.listFiles() ?: return) {
            if (top && e.name in notCopied) continue
            when {
                e.isDirectory -> copyTree(e, File(to, e.name), false, n)
                e.isFile -> { e.copyTo(File(to, e.name), overwrite = true); n[0]++ }
            }
        }
    }

    /**
     * A full copy, worlds included, under a fresh id. The current instance stays as it is.
     * Needs the copy's size plus 64 MB free. A failure partway through removes the
     * partial copy.
     */
    fun duplicate(c: Context, id: String): Result<Inst> {
        val (list, _) = load(c)
        val src = list.firstOrNull { it.id == id } ?: return Result.failure(Exception("No such instance."))
        val from = dir(c, src.id)
        val bytes = size(from)
        val free = root(c).usableSpace
        // Leave headroom beyond the copy itself.
        if (bytes + (64 shl 20) > free)
            return Result.failure(Exception("Not enough space: the copy needs ${bytes shr 20} MB and the phone has ${free shr 20} MB free."))
        val dup = Inst(newId(), freeName(list, "${src.name} copy"), src.pic, System.currentTimeMillis(), 0)
        val to = dir(c, dup.id)
        try {
            copyTree(from, to, top = true, n = IntArray(1))
            // .tint is left out by copyTree; its phone defaults marker is copied on its own.
            val marker = File(from, ".tint/phone-defaults-2")
            // copyTo creates the missing .tint dir.
            if (marker.isFile) marker.copyTo(File(to, ".tint/phone-defaults-2"), overwrite = true)
        } catch (e: Exception) {
            to.deleteRecursively()
            return Result.failure(Exception("It could not be copied (${e.message}). Nothing changed.")) }
        // Loaded again after the copy so that changes made meanwhile, and the current id, are kept
        // rather than overwritten.
        val (l, latest) = load(c)
        save(c, l + dup, latest)
        return Result.success(dup)
    }

    /** Streams the whole instance as a zip to a stream the caller already opened.
     *  @return files written. */
    @Throws(IOException::class)
    fun zip(c: Context, id: String, out: OutputStream): Int {
        val n = IntArray(1)
        // A stream that is already buffered is not wrapped a second time.
        val buffered = if (out is BufferedOutputStream) out else BufferedOutputStream(out, 64 * 1024)
        // Closing the zip also closes the caller's stream.
        ZipOutputStream(buffered).use { zp -> zipWalk(zp, n, dir(c, id), "", top = true) }
        return n[0]
    }

    @Throws(IOException::class)
    private fun zipWalk(zp: ZipOutputStream, n: IntArray, f: File, path: String, top: Boolean) {
        for (e in f.listFiles() ?: return) {
            if (top && e.name in notCopied) continue
            val p = if (path.isEmpty()) e.name else "$path/${e.name}"
            when {
                e.isDirectory -> zipWalk(zp, n, e, p, false)
                // session.lock files are skipped at every level.
                e.isFile && e.name != "session.lock" -> {
                    zp.putNextEntry(ZipEntry(p).apply { time = e.lastModified() })
                    e.inputStream().use { it.copyTo(zp, 64 * 1024) }
                    zp.closeEntry(); n[0]++
                }
            }
        }
    }

    fun delete(c: Context, id: String): String? {
        val (list, cur) = load(c)
        // Checked before the id lookup, so the last instance is never removed.
        if (list.size < 2) return "Keep at least one instance."
        if (list.none { it.id == id }) return null
        val d = dir(c, id)
        // "main" IS the shared root, not a dir inside it: deleting it recursively would
        // erase every other instance too. So the phone's own files are kept.
        if (id == "main") {
            // The rootOwn names stay, but everything else at the root goes, including logs, caches
            // and .tint.
            d.listFiles().orEmpty().filter { it.name !in rootOwn }.forEach { it.deleteRecursively() }
        } else {
            d.deleteRecursively()
        }
        val remaining = list.filterNot { it.id == id }
        // A deleted current instance hands current to the first remaining one.
        save(c, remaining, if (cur == id) remaining[0].id else cur)
        return null
    }

    /** Mods switched on and worlds saved in an instance's dir. */
    fun stats(c: Context, id: String): Pair<Int, Int> {
        val d = dir(c, id)
        val mods = File(d, "horizon-mods.txt").let { if (it.isFile)
            // Only lines of the form mod.<id>:true count; the create step writes :false.
            it.readLines().count { l -> l.trim().startsWith("mod.") && l.trim().endsWith(":true") } else 0 }
        // A dir under saves counts as a world only if it holds level.dat.
        val worlds = File(d, "saves").listFiles()?.count { File(it, "level.dat").isFile } ?: 0
        return mods to worlds
    }
}
