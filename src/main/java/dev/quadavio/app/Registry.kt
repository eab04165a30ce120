package dev.quadavio.app

import org.json.JSONArray

// The projects the launcher offers, read from a single published index.
object Registry {
    private const val INDEX = "https://mod-index.example/index.json"

    // Project ids that this launcher never lists.
    val UNFAIR = setOf(
        "xtoxray", "seedcrackerx",
        "fullbright", "fullbright_horizon", "fullbright_nofog",
        "freecam", "freecam_plus", "fair_freecam",
        "freecam_yannis",
        "freelook", "hitbox_plus",
        "accurate_block_placement",
        "baritone", "horizonmatica",
        "ayynoxs_map_pack",
    )

    /** Fetches the index and returns its listed projects, most downloaded first.
     *  A failed fetch throws; there is no cached copy to fall back to. */
    @Throws(Exception::class)
    fun load(): List<Project> {
        // Any fetch failure is rewrapped so the message reads as a sentence for the user, with the
        // cause in brackets.
        val root = try { Net.obj(INDEX) } catch (e: Exception) {
            throw Exception("The mod list didn't load (${e.message}).")
        }
        // optInt gives 0 for a missing schema, so an index without one is rejected like any value
        // other than 1.
        if (root.optInt("schema") != 1)
            throw Exception("The mod list didn't load (the list changed its format, and this app can't read it yet).")

        // A missing revoked list means nothing is revoked.
        val revoked = root.optJSONArray("revoked") ?: JSONArray()
        val banned = (0 until revoked.length()).map { i ->
            revoked.getJSONObject(i).let { s(it, "id") to s(it, "sha256") }
        }

        val projects = root.optJSONArray("projects")
            ?: throw Exception("The mod list didn't load (the list is empty).")
        // Equal download counts fall back to name order, so the same index always gives the same
        // order.
        return (0 until projects.length()).mapNotNull { i ->
            val p = projects.getJSONObject(i)
            // Only mods, shaders and resource packs are listed.
            val kind = s(p, "kind")
            // Kinds must match exactly, so any other kind, or none at all, drops the project.
            if (kind !in setOf("native-mod", "mod", "shader", "shaderpack", "resourcepack")) return@mapNotNull null
            val id = s(p, "id")
            if (id in UNFAIR) return@mapNotNull null

            // Only the first version and its file are offered.
            val version = p.optJSONArray("versions")?.optJSONObject(0) ?: return@mapNotNull null
            // A project with no versions, or whose first version has no file, is skipped rather
            // than failing the load.
            val file = version.optJSONObject("file") ?: return@mapNotNull null
            val needs = version.optJSONArray("capabilities")?.let { c -> (0 until c.length()).map { c.optString(it) } } ?: emptyList()
            val api = s(version, "api")
            // Lowercased so it matches the lowercase digests it is compared with, whatever case
            // the index uses.
            val sha = s(file, "sha256").lowercase()

            val authors = p.optJSONArray("authors")?.let { a -> (0 until a.length()).map { a.optString(it) }.map { if (it == "Horizon") "Horizon's authors" else it } } ?: emptyList()

            Project(
                id = id,
                name = s(p, "name"),
                kind = kind,
                summary = s(p, "summary"),
                readme = s(p, "description"),
                icon = s(p, "icon").let(::https),
                downloads = p.optLong("downloads"),
                authors = authors.joinToString(", "),
                licence = s(p, "license"),
                source = s(p, "source"),
                published = s(version, "published"),
                fileName = s(file, "name"),
                fileUrl = s(file, "url"),
                fileSize = file.optLong("size"),

                sha256 = sha,
                // A version that needs nothing but "registries", on an api other than 0.1.x.
                contentMod = needs.contains("registries") && needs.all { it == "registries" } && !api.startsWith("0.1"),
                // A revocation with an empty digest covers every file of the id;
                // otherwise only the file with that digest.
                revoked = banned.any { (rid, digest) ->
                    rid == id && (digest.isEmpty() || digest.equals(sha, ignoreCase = true))
                },
            )
        }.sortedWith(compareByDescending<Project> { it.downloads }.thenBy { it.name })
    }
}
