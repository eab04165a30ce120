/*
 * Unpacks the game.zip asset into the resources folder and tells whether that folder needs it.
 * problem compares a stamp of version code and update time, then the sizes listed in
 * game-files.txt. run extracts into game.unpacking, checks sizes, writes the stamp, swaps the
 * folder in by renames and clears caches. sweep removes the staging and game.old- folders an
 * interrupted run leaves.
 */
package dev.quadavio.app

import android.content.Context
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.util.zip.ZipInputStream

// unpacks the game files from the apk's game.zip
object Unpack {

    private const val STAMP = ".unpacked"

    // why the files must be (re)unpacked, or null when they are good
    // only sizes and file kind are checked, not content
    fun problem(c: Context): String? {
        val dest = Paths.resources(c)
        val stamp = File(dest, STAMP)
        if (!stamp.isFile) return if (dest.exists()) "no stamp" else "first start"
        val old = runCatching { stamp.readText() }.getOrNull()
        // An unreadable stamp gives null, which never matches, so it reads as a new version.
        if (old != version(c)) return "new version"
        // Without the list, a matching stamp is enough.
        val listed = manifest(c) ?: return null
        val bad = listed.filter { (name, size) ->
            val f = File(dest, name)
            // length() is 0 for a missing file, so a listed empty file must also exist as a file.
            f.length() != size || (size == 0L && !f.isFile)
        }
        return if (bad.isEmpty()) null else "${bad.size} of ${listed.size} files missing or damaged, first ${bad[0].first}"
    }

    private fun manifest(c: Context): List<Pair<String, Long>>? = runCatching {
        c.assets.open("game-files.txt").bufferedReader().useLines {
            it.mapNotNull { l ->
                val t = l.indexOf('\t')
                // Each line is a size, a tab, then the path, so 1024, tab, art/a.png gives
                // (art/a.png, 1024). A size that is not a number turns the whole list into null.
                if (t <= 0) null else l.substring(t + 1) to l.substring(0, t).toLong()
            }.toList()
        }
    }.getOrNull()

    private fun version(c: Context): String {
        val info = c.packageManager.getPackageInfo(c.packageName, 0)
        return "${Updates.versionCode(info)}:${info.lastUpdateTime}"
    }

    fun sweep(c: Context) {
        c.filesDir.listFiles()?.forEach {
            if (it.name.startsWith("game.old-") || it.name == "game.unpacking") it.deleteRecursively()
        }
    }

    fun run(c: Context, progress: (Float) -> Unit) {
        val dest = Paths.resources(c)
        val stage = File(c.filesDir, "game.unpacking")
        stage.deleteRecursively()
        stage.mkdirs()

        // At least 1, so the progress division never divides by zero.
        val total = c.assets.openFd("game.zip").use { it.length }.coerceAtLeast(1L)
        var done = 0L
        // Counts the compressed bytes taken from the asset, so done/total tracks progress through
        // the zip.
        val counted = object : FilterInputStream(c.assets.open("game.zip").buffered(1 shl 16)) {
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val n = super.read(b, off, len)
                if (n > 0) done += n
                return n
            }

            override fun read(): Int {
                val n = super.read()
                if (n >= 0) done += 1
                return n
            }
        }
        var shown = 0f
        ZipInputStream(counted).use { z ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val e = z.nextEntry ?: break
                val out = File(stage, e.name)
                // an entry must not climb out of the folder
                if (!out.canonicalPath.startsWith(stage.canonicalPath)) continue
                if (e.isDirectory) { out.mkdirs(); continue }
                out.parentFile?.mkdirs()
                out.outputStream().use { o ->
                    while (true) {
                        val n = z.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n)
                    }
                }
                val fraction = done.toFloat() / total
                // Progress is reported only after a gain of more than 0.5%, and it is held below 1
                // until the swap is done.
                if (fraction - shown > 0.005f) {
                    shown = fraction
                    progress(fraction.coerceAtMost(0.99f))
                }
            }
        }
        // The first listed file with the wrong size deletes the stage and aborts, leaving the
        // current folder untouched.
        manifest(c)?.firstOrNull { (name, size) -> File(stage, name).length() != size }?.let { (name, _) ->
            stage.deleteRecursively()
            throw IOException("$name came out wrong")
        }
        File(stage, STAMP).writeText(version(c))

        // the finished folder is swapped in with renames, never written in place
        val old = File(c.filesDir, "game.old-${System.currentTimeMillis()}")
        if (dest.exists() && !dest.renameTo(old)) throw IOException("the old files could not be moved aside")
        if (!stage.renameTo(dest)) {
            // Moves the old folder back so the resources folder is not left missing.
            old.renameTo(dest)
            throw IOException("the new files could not be put in place")
        }
        // clear the cached copies in the root and in every instance
        for (dir in listOf(Paths.root(c)) + (File(Paths.root(c), "instances").listFiles()?.toList() ?: emptyList()))
            // Cached resource packs and mod content are deleted so they are rebuilt from the new
            // files.
            for (drop in listOf("resourcepacks", "mod-content")) File(dir, ".horizon-cache/$drop").deleteRecursively()
        progress(1f)
        old.deleteRecursively()
    }
}
