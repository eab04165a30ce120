// Stands in for the HoriMods settings on the app's site, https://app-site.example/play/horimods.json:
// which ids are unfair, and what is known of each list file, keyed by its git blob sha.
package dev.quadavio.stubs

import org.json.JSONArray
import org.json.JSONObject

object HoriModsSite : Host {
    private val unfair = mutableSetOf<String>()
    private val files = mutableMapOf<String, JSONObject>()

    /** Describes the list file holding [data] with [meta] (name, licence, source...); its SHA-256 is added unless given. */
    @Synchronized fun describe(data: ByteArray, meta: JSONObject) {
        files[GitHub.blob(data)] = meta.apply { if (!has("sha256")) put("sha256", hex("SHA-256", data)) }
    }

    /** Marks a mod id or folder as one the launcher never lists. */
    @Synchronized fun unfair(id: String) { unfair += id }

    @Synchronized override fun serve(c: Call) = if (c.path != "/play/horimods.json") notFound()
        else answer(JSONObject().put("schema", 1).put("unfair", JSONArray(unfair)).put("files", JSONObject(files as Map<*, *>)))

    @Synchronized override fun clear() { unfair.clear(); files.clear() }
}
