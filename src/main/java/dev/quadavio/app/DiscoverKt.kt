@file:JvmName("DiscoverKt")

package dev.quadavio.app

import org.json.JSONObject
import java.security.MessageDigest

/** Bytes as lowercase hex. */
fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

/** File hash under the given algorithm, as lowercase hex. */
fun digest(alg: String, b: ByteArray) = hex(MessageDigest.getInstance(alg).digest(b))

/** A feed field that may be missing or JSON null: both come out blank. */
fun s(o: JSONObject, k: String): String = if (o.isNull(k)) "" else o.optString(k, "")

/** Empty when not https. */
fun https(v: String) = if (v.startsWith("https://")) v else ""

/** True when a project looks like an advantage mod. Judged by name and page
 *  only. */
fun unfairName(p: Project): Boolean {
    // Spaces, hyphens and underscores are removed, so "X-Ray" and "night vision" still match.
    val n = (p.name + " " + p.page).lowercase()
        .replace(" ", "").replace("-", "").replace("_", "")
    return listOf("xray", "fullbright", "nightvision").any { n.contains(it) }
}
