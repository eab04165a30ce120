package dev.quadavio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * The built-in mod catalogue (builtin-mods.json), its icons
 * (mod-icons/<id>.png), and the switch states: one `mod.<id>:true|false`
 * line per mod in horizon-mods.txt.
 */
object Mods {

    /** Featured mod ids */
    val featured = listOf("create", "horizon_physics")

    /** PC-only mods: load() leaves them out and save() rewrites their
     *  stored lines as off. */
    val pcOnly = setOf("zoom", "mousetricks", "keystrokes", "smartf3",
                       "light_overlay", "waypoints", "toggle_sprint", "litematica")

    fun load(c: Context): List<Mod> {
        val a = JSONArray(c.assets.open("builtin-mods.json").use { it.readBytes() }.decodeToString())
        return (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("id") !in pcOnly }.map { o ->
            Mod(o.getString("id"), o.optString("name"), o.optString("version"),
                o.optString("by"), o.optString("licence"), o.optString("source"),
                o.optString("description"), o.optString("readme"))
        }
    }

    private fun file(c: Context) = File(Paths.gameDir(c), "horizon-mods.txt")

    fun on(c: Context): Set<String> = (file(c).takeIf { it.isFile }?.readLines() ?: emptyList())
        .mapNotNull {
            // Lines without a colon are skipped, and limit 2 keeps any later colons inside the
            // value.
            val (k, v) = it.split(":", limit = 2).takeIf { p -> p.size == 2 } ?: return@mapNotNull null
            // Only a trimmed value of exactly "true" counts as on, so "TRUE", "1" or a missing
            // value leaves the mod off.
            if (v.trim() == "true" && k.startsWith("mod.")) k.removePrefix("mod.") else null
        }.toSet()

    /** Write the catalogue's switch states, keeping every other line in the file */
    fun save(c: Context, mods: List<Mod>, on: Set<String>) {
        val ids = mods.map { it.id }.toSet()
        // Drops stored lines for catalogue ids (i > 4 needs a non-empty id after "mod."), blank
        // lines and PC-only lines, then appends fresh states, so each id appears once, e.g.
        // "mod.create:true".
        val keep = (file(c).takeIf { it.isFile }?.readLines() ?: emptyList())
            .filter { l -> !(l.startsWith("mod.") && l.indexOf(':').let { i -> i > 4 && l.substring(4, i) in ids }) }
            .filter { it.isNotBlank() }
            .filter { l -> pcOnly.none { l.startsWith("mod.$it:") } } + 
            mods.map { "mod.${it.id}:${it.id in on}" } + pcOnly.map { "mod.$it:false" }
        file(c).writeText(keep.joinToString("\n") + "\n")
    }

    /**
     * A missing asset throws and an undecodable one decodes to null; both give null.
     */
    fun icon(c: Context, id: String): Bitmap? =
        runCatching { c.assets.open("mod-icons/$id.png").use(BitmapFactory::decodeStream) }.getOrNull()
}
