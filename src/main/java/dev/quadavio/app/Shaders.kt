package dev.quadavio.app

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Shader packs bundled in assets/shaderpacks/ as .hshader files.
 */
object Shaders {

    /** [file] is the pack's filename relative to the game dir's shaderpacks/. */
    data class Pack(val file: String, val name: String, val by: String = "", val pic: String? = null)

    /** All bundled packs for the launcher's picker: "Off" first, then Golden
        Hour if bundled, then the phone-capable entries of the catalog
        (shaderpacks.json) whose files are bundled, sorted by name. */
    fun list(c: Context): List<Pack> {
        val assets = c.assets.list("shaderpacks").orEmpty().toSet()
        val out = mutableListOf(Pack("", "Off", pic = pic(assets, "off")))
        // Surfaced even when the catalog is missing.
        if ("golden_hour.hshader" in assets)
            out.add(Pack("golden_hour.hshader", "Golden Hour", "Horizon", pic(assets, "golden_hour")))
        /**
         * A missing or unparsable catalog, or one without "packs", leaves just Off and Golden
         * Hour.
         */
        val arr = runCatching {
            JSONObject(c.assets.open("shaderpacks/shaderpacks.json").use { it.readBytes() }.decodeToString())
        }.getOrNull()?.optJSONArray("packs") ?: return out
        val catalog = ArrayList<Pack>()
        for (i in 0 until arr.length()) {
            val p = arr.getJSONObject(i)
            // Entries without a "phone" key count as phone-capable; only an explicit false hides
            // them.
            if (!p.optBoolean("phone", true)) continue
            if (p.optString("file") !in assets) continue
            val file = p.getString("file")
            catalog.add(Pack(file, p.optString("name"), p.optString("by"), pic(assets, p.getString("id"))))
        }
        /**
         * The sort is case-insensitive and covers only catalog entries, so Off and Golden Hour
         * stay first.
         */
        return out + catalog.sortedBy { it.name.lowercase() }
    }

    /**
     * For example, id "off" gives "shaderpacks/off.jpg" when that image is bundled, otherwise
     * null.
     */
    private fun pic(assets: Set<String>, id: String): String? =
        "$id.jpg".takeIf { it in assets }?.let { "shaderpacks/$it" }

    /**
     * Copy every pack into <gameDir>/shaderpacks/. Only writes files that
     * don't exist yet, so existing files are never overwritten.
     */
    fun install(c: Context) {
        val dir = File(Paths.gameDir(c), "shaderpacks").also { it.mkdirs() }
        val assets = c.assets.list("shaderpacks") ?: return
        for (name in assets) {
            // Preview images and the catalog stay in assets; only packs are copied.
            if (!name.endsWith(".hshader")) continue
            val dst = File(dir, name)
            // A pack already on disk is kept even if the bundled copy has changed.
            if (dst.isFile) continue
            c.assets.open("shaderpacks/$name").use { input ->
                dst.outputStream().use { input.copyTo(it) }
            }
        }
    }
}
