package dev.quadavio.app

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

/** What Tint makes of a project, and how it installs one. */
object Discover {
    /** Pack ids known to work on a phone: the asset packs marked for phones,
     *  plus golden_hour. */
    fun phonePackIds(c: Context): Set<String> {
        // Any failure to read or parse the asset list gives an empty set, so only golden_hour is
        // left.
        val backed = runCatching {
            val arr = JSONObject(c.assets.open("shaderpacks/shaderpacks.json").use { it.readBytes() }.decodeToString())
                .getJSONArray("packs")
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .filter { it.optBoolean("phone", true) }
                .map { it.getString("id") }.toSet()
        }.getOrDefault(emptySet())
        // golden_hour counts as a phone pack even when the asset list fails to load.
        return backed + "golden_hour"
    }

    /** What this phone can do with a project: install it, link to it, already
      *  have it built in, or not run it (with a tag and the reason). */
    fun verdict(p: Project, mods: List<Mod>, phonePacks: Set<String>): Verdict {
        val notPhone = "Shader packs from ${p.srcName.ifEmpty { "the mod list" }} are " +
            "made for computers. On phones and tablets, use the ones Tint comes with."
        // A built-in mod with the same id wins over every kind-based verdict.
        if (p.src == "horimods") {
            mods.find { it.id == p.modId }?.let { return Verdict.Builtin(it) }
            return when (p.kind) {
                "native-mod" -> Verdict.No("Doesn't work", HoriMods.CODE_MOD)
                "shader" -> Verdict.No("Computers only", notPhone)
                else -> Verdict.No("Not tried", HoriMods.NOT_TRIED)
            }
        }
        // External projects: a CurseForge file that isn't handed out opens as a link.
        if (p.ext) return when {
            p.kind == "shader" -> Verdict.No("Computers only", notPhone)
            p.src == "curseforge" && !p.dist -> Verdict.Link
            else -> Verdict.Install
        }
        // External projects return earlier, so they are never judged revoked, built-in or PC only.
        if (p.revoked) return Verdict.No("Not supported", "Taken down by the registry.")
        mods.find { it.id == p.id }?.let { return Verdict.Builtin(it) }
        if (p.id in Mods.pcOnly)
            return Verdict.No("PC only", "It needs a mouse or keys, so phones leave it out.")
        return when (p.kind) {
            "resourcepack" -> Verdict.Install
            "mod" -> if (p.contentMod) Verdict.Install
                else Verdict.No("Not supported", "Not supported: an older kind of mod with code.")
            "shaderpack" -> Verdict.No("Not supported", "Not supported yet: only .hshader shader packs.")
            "shader" -> if (p.id in phonePacks) Verdict.Builtin(null)
                else Verdict.No("Computers only", notPhone)
            "native-mod" -> Verdict.No("PC only", "PC only: needs a local build.")
            else -> Verdict.No("Not supported", "Not supported yet.")
        }
    }

    /** Whether a project is already on the phone: kept files by their project
      *  id, mods by id, resource packs by file name. */
    fun installed(c: Context, p: Project, kept: JSONObject, packs: List<Pack>, tintMods: List<TintMod>): Boolean =
        if (p.mr.isNotEmpty()) Kept.fileOf(c, kept, p.mr) != null else when (p.kind) {
            "resourcepack" -> packs.any { it.file == safeName(p.fileName) }
            "mod" -> tintMods.any { it.id == p.id }
            else -> false
        }

    // File name a pack is stored under: ASCII letters, digits and ._+- only
    fun safeName(n: String) = n.map { if (it.isLetterOrDigit() && it < '\u0080' || it in "._+-") it else '_' }
        .joinToString("").trimStart('.').ifEmpty { "pack.zip" }

    /** Readable text from a project page body: HTML tags, images and
      * markdown marks cut, code blocks kept as they are. */
    fun plain(md: String): String {
        val tag = Regex(
            "</?(p|div|span|a|img|b|i|em|strong|u|s|del|sub|sup|small|center|details|summary|picture|source|video|h[1-6]|ul|ol|li|table|thead|tbody|tr|td|th|hr|br|code|pre|kbd|blockquote|font|iframe)\\b[^<>]*>",
            RegexOption.IGNORE_CASE
        )
        var code = false
        // Tags are cut from the whole text first, because a tag can span lines. Each line is then
        // cut again.
        return md.replace("\r", "").replace(tag, "").lines().mapNotNull { raw ->
            if (raw.trimStart().startsWith("```")) { code = !code; return@mapNotNull null }
            if (code) raw
            else {
                val l = raw.replace(tag, "").trim()
                // A line made only of tags is dropped. A line that was blank to begin with stays
                // as a paragraph break.
                if (l.isEmpty()) (if (raw.isBlank()) "" else null)
                else if (l.startsWith("<!--") || l.startsWith("![") || l.startsWith("[![")) null
                else l.replace(Regex("^#+\\s*"), "")
                    .replace(Regex("\\[([^\\]]*)]\\([^)]*\\)"), "$1")
                    .replace(Regex("\\*\\*|__|`"), "")
                    .replace(Regex("^[-*]\\s+"), "\u2022 ")
                    .replace("&amp;", "&").replace("&nbsp;", " ")
                    .replace("&lt;", "<").replace("&gt;", ">")
            }
        }.joinToString("\n")
            .replace(Regex("\n{3,}"), "\n\n").trim()
    }

    /**
     * Rounds bytes to the nearest MB by adding half a MB before the shift. For example, 1,572,864
     * bytes (1.5 MB) comes out as 2.
     */
    private fun mb(n: Long) = (n + 524_288) shr 20

    fun install(c: Context, p: Project, progress: (Long, Long) -> Unit): String {
        // Other sources skip the requirements check and dependency pulling.
        if (p.src != "modrinth" && p.src != "curseforge") return installOne(c, p, progress)
        val reqs = try { Requirements.read(p) }
            catch (e: Exception) { throw Exception("What ${p.name} needs didn't load (${e.message}). Try again.") }
        if (reqs.needs.isNotEmpty())
            throw Exception("${p.name} doesn't work in Tint (needs ${Requirements.names(reqs.needs)}).")
        // A dependency already kept is only switched on.
        val pulled = mutableListOf<String>()
        for (dep in reqs.also) {
            val kept = Kept.fileOf(c, Kept.read(c), dep.mr)
            if (kept != null) {
                // Pack ids carry a "file/" prefix. The pack is only switched on if it isn't on
                // already.
                if ("file/" + kept !in Packs.onIds(c)) Packs.setOn(c, kept, true)
                continue
            }
            try { installOne(c, dep, progress, parent = p.mr) }
            catch (e: Exception) { throw Exception("${dep.name}, which ${p.name} needs, didn't install: ${e.message}") }
            pulled += dep.name
        }
        // The main file remembers which kept files it requires.
        installOne(c, p, progress, requires = reqs.also.map { it.mr })
        return if (pulled.isEmpty()) "Installed ${p.name}. On from the next Play."
            else "Installed ${p.name} and ${Requirements.names(pulled)}. On from the next Play."
    }

    private fun installOne(
        c: Context, p: Project, progress: (Long, Long) -> Unit,
        parent: String = "", requires: List<String> = emptyList(),
    ): String {
        val f = when (p.src) {
            "modrinth" -> Modrinth.pickFile(p)
            "curseforge" -> CurseForge.pickFile(p)
            "" -> {
                // Files with no source are only taken from GitHub release download links.
                if (!p.fileUrl.startsWith("https://github.com/") ||
                    "/releases/download/" !in p.fileUrl)
                    throw Exception("${p.name}'s file isn't on a release Tint can check.")
                // A SHA-256 in hex is 64 characters. A missing or short sum stops the install
                // before anything is downloaded.
                if (p.sha256.length != 64)
                    throw Exception("That isn't ${p.fileName} from the release: its checksum doesn't match. Try again.")
                FileRef(p.fileName, p.fileUrl, p.fileSize, "SHA-256", p.sha256)
            }
            else -> throw Exception("Not tried with this version of Tint yet.")
        }
        // Packs.MAX is 50,331,648 bytes, shown as 48 MB.
        if (f.size > Packs.MAX) throw Exception(
            "${p.name} is ${mb(f.size)} MB, over the ${mb(Packs.MAX)} MB a pack can be on a phone.")
        // The phone never fills up: keep twice the file plus 32 MB spare.
        // The size can be missing (0), then this check is skipped.
        val free = Paths.gameDir(c).usableSpace
        // For example, a 10 MB file needs at least 52 MB free (2 × 10 + 32).
        if (f.size > 0 && f.size * 2 + (32 shl 20) > free)
            throw Exception("Not enough space: ${p.name} needs ${mb(f.size)} MB and the phone " +
                "has ${mb(free)} MB free.")
        val data = try {
            // With a known size, the cap is one byte past it. With an unknown size, the cap is the
            // 48 MB pack limit.
            Net.bytes(f.url, if (f.size > 0) f.size + 1 else Packs.MAX) { g -> progress(g, f.size) }
        } catch (e: Exception) {
            throw Exception("The download didn't work (${e.message}).")
        }
        // An unknown algorithm name is hashed as SHA-256, so it only passes if the expected sum is
        // a SHA-256.
        val sum = when (f.alg) {
            "SHA-256" -> digest("SHA-256", data)
            "SHA-512" -> digest("SHA-512", data)
            "SHA-1" -> digest("SHA-1", data)
            else -> digest("SHA-256", data)
        }
        // The length is checked only when the size is known. The checksum is always checked.
        if ((f.size > 0 && data.size.toLong() != f.size) || sum != f.sum)
            throw Exception("That isn't ${f.name} from ${p.srcName.ifEmpty { "the release" }}: " +
                "its checksum doesn't match. Try again.")

        // installed() compares resource packs by this same safeName, so both places must keep
        // using it.
        val file = safeName(f.name)
        when (p.kind) {
            "resourcepack" -> {
                Packs.add(c, file, data)
                // Only projects with a Modrinth-style id get a kept record. This record is what
                // installed() looks up first.
                if (p.mr.isNotEmpty()) Kept.keep(c, file, p, parent, requires)
            }
            "mod" -> return "Installed ${TintMods.install(c, data)}. On from the next Play."
            else -> throw Exception("Not supported yet.")
        }
        return "Installed ${p.name}. On from the next Play."
    }
}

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
