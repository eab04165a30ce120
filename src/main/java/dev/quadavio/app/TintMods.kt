/*
 * Keeps .hmod mod archives in a horizon-mods folder of the game directory, and their on/off lines
 * in horizon-mods.txt. install and list both check archives through manifest. install stores an
 * archive as tint-<id>.hmod and turns it on, while list marks a mod on when Mods.on holds its id.
 */
package dev.quadavio.app

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream

// the .hmod mods Tint installs into the game folder, and their on/off lines
object TintMods {

    private fun dir(c: Context) = File(Paths.gameDir(c), "horizon-mods")
    private fun txt(c: Context) = File(Paths.gameDir(c), "horizon-mods.txt")

    // reads only flat `key = value` lines of horizon-mod.toml; the id must be valid
    private fun manifest(bytes: ByteArray): Map<String, String> {
        var toml: String? = null
        val names = ArrayList<String>()
        ZipInputStream(bytes.inputStream()).use { z ->
            var e = z.nextEntry
            while (e != null) {
                names.add(e.name)
                // Only the first 1 MiB of the entry is decoded, and if the name appears twice, the
                // later entry wins.
                if (e.name == "horizon-mod.toml") toml = z.readBytes().take(1 shl 20).toByteArray().decodeToString()
                e = z.nextEntry
            }
        }
        // java mods are recognised by their usual files
        if ("META-INF/MANIFEST.MF" in names || "fabric.mod.json" in names)
            throw Exception("This is a Java mod: Tint can't run those.")
        val text = toml ?: throw Exception("This file has no horizon-mod.toml, so it is not a Tint mod.")
        if ("mod.wasm" in names) throw Exception("This mod has code. Tint runs mods without code only: blocks, items, recipes and art.")
        val fields = HashMap<String, String>()
        for (line in text.lines()) {
            val key = line.substringBefore('=', "").trim()
            // Keys with anything other than lowercase letters and underscores are skipped, so a
            // line without '=' or a [table] header is ignored.
            if (key.isEmpty() || key.any { it !in 'a'..'z' && it != '_' }) continue
            val value = line.substringAfter('=').trim()
            // A quoted value ends at the next quote, so name = "A # b" gives A # b, while an
            // unquoted one is cut at '#', so id = foo # x gives foo. A repeated key keeps its last
            // value.
            fields[key] = if (value.startsWith("\"")) value.drop(1).substringBefore('"') else value.substringBefore('#').trim()
        }
        val id = fields["id"].orEmpty()
        // The id must be 1 to 64 characters of a-z, 0-9 and _, since it becomes part of a file
        // name and a line key.
        if (id.isEmpty() || id.length > 64 || id.any { it !in 'a'..'z' && it !in '0'..'9' && it != '_' })
            throw Exception("This mod's horizon-mod.toml has no valid id.")
        return fields
    }

    // finished files only: a .part file is still being written
    fun list(c: Context): List<TintMod> {
        val enabled = Mods.on(c)
        // A missing folder gives an empty list, and files that fail the manifest check are left
        // out without an error.
        return (dir(c).listFiles() ?: emptyArray())
            .filter { it.isFile && it.name.startsWith("tint-") && it.name.endsWith(".hmod") }
            .mapNotNull { f ->
                runCatching {
                    val m = manifest(f.readBytes())
                    val id = m["id"]!!
                    TintMod(id, m["name"]?.takeIf { it.isNotEmpty() } ?: id, f.name, id in enabled)
                }.getOrNull()
            }
            .sortedBy { it.name.lowercase() }
    }

    /**
     * Drops blank lines and every line keyed mod.<id>, then appends mod.<id>:<on> unless on is
     * null. For example, with mod.b:false in the file, set(b, true) leaves mod.b:true.
     */
    private fun setLine(c: Context, id: String, on: Boolean?) {
        val f = txt(c)
        val kept = (if (f.isFile) f.readLines() else emptyList())
            .filter { it.isNotBlank() && it.substringBefore(':') != "mod.$id" }
            .toMutableList()
        if (on != null) kept.add("mod.$id:$on")
        txt(c).writeText(kept.joinToString("\n") + "\n")
    }

    fun install(c: Context, bytes: ByteArray): String {
        val m = manifest(bytes)
        val id = m["id"]!!
        dir(c).mkdirs()
        val f = File(dir(c), "tint-$id.hmod")
        val part = File(dir(c), "tint-$id.hmod.part")
        // Writing to .part first keeps list, which needs the .hmod ending, from reading a
        // half-written file. The old file is deleted so the rename can take its name.
        part.writeBytes(bytes)
        f.delete()
        if (!part.renameTo(f)) throw Exception("Could not keep the file.")
        setLine(c, id, true)
        return m["name"]?.takeIf { it.isNotEmpty() } ?: id
    }

    fun set(c: Context, id: String, on: Boolean) = setLine(c, id, on)

    fun remove(c: Context, m: TintMod) {
        File(dir(c), m.file).delete()
        setLine(c, m.id, null)
    }
}
