package dev.quadavio.app

import android.content.Context
import java.io.File

/**
 * The worlds on this device, read straight off disk.
 * A world is saves/<folder>/ with a level.dat and an optional icon.png.
 * We read the title (falling back to the folder name) and last-played
 * for the library.
 */
object Worlds {

    fun load(c: Context): List<World> {
        val saves = Paths.saves(c)
        val out = ArrayList<World>()
        // When the saves directory is missing, listFiles returns null, so the result is just an
        // empty list.
        for (folder in saves.listFiles().orEmpty()) {
            val level = File(folder, "level.dat")
            if (!level.isFile) continue
            // Fall back to the folder name when level.dat has no usable name.
            val d = runCatching { LevelDat.read(level) }.getOrNull()
            val name = d?.name?.takeIf { it.isNotBlank() }
                ?: folder.name
            out.add(
                World(
                    folder = folder.name,
                    title = name,
                    lastPlayed = d?.lastPlayed ?: level.lastModified(),
                    creative = d?.gameType == 1,
                    icon = File(folder, "icon.png").takeIf { it.isFile },
                ),
            )
        }
        return out.sortedByDescending { it.lastPlayed }
    }

    /** A filesystem-safe folder name for a new world, unique within saves/. */
    fun freeFolder(c: Context, title: String): String {
        // Characters reserved on common filesystems become '_'. A title that trims to nothing
        // becomes "World".
        val base = title.map { if (it in "/\n\r\t\u0000\u000C`?*\\<>|\":.") '_' else it }
            .joinToString("").trim().ifEmpty { "World" }
        var name = base
        var n = 1
        // Suffixes start at 2, so the names go "Castle", then "Castle (2)", then "Castle (3)".
        while (File(Paths.saves(c), name).exists()) name = "$base (${++n})"
        return name
    }

    /** A numeric string parses as the number, other text becomes its
     *  String.hashCode(); empty text gives null. */
    fun seed(text: String): Long? {
        val t = text.trim()
        if (t.isEmpty()) return null
        return t.toLongOrNull() ?: t.hashCode().toLong()
    }

    fun delete(c: Context, w: World) {
        File(Paths.saves(c), w.folder).deleteRecursively()
    }

    fun rename(c: Context, w: World, title: String) {
        val world = File(Paths.saves(c), w.folder)
        // Only a title file is written. The folder keeps its name, so w.folder stays valid.
        File(world, "tint-title.txt").writeText(title.trim())
    }
}
