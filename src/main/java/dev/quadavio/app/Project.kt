package dev.quadavio.app

/** A catalog project entry. */
data class Project(
    val id: String,
    val name: String,
    val kind: String,
    val summary: String = "",
    val readme: String = "",
    val icon: String = "",
    val downloads: Long = 0,
    val authors: String = "",
    val licence: String = "",
    val source: String = "",
    val mr: String = "",
    val src: String = "",           // external source: "modrinth" | "curseforge" | "horimods", else ""
    val dist: Boolean = true,
    val page: String = "",
    val picture: String = "",
    val published: String = "",
    val fileName: String = "",
    val fileUrl: String = "",
    val fileSize: Long = 0,
    val sha256: String = "",
    val contentMod: Boolean = false,
    val revoked: Boolean = false,
    val gitSha: String = "",
    val modId: String = "",
    val latest: String = "",
    val reqs: Reqs? = null,
) {
    /** Modrinth / CurseForge / HoriMods catalog entry. */
    val ext: Boolean get() = src == "modrinth" || src == "curseforge" || src == "horimods"

    /** CurseForge project id (mr without its cf- prefix), or "" for other sources. */
    val cfId: String get() = if (src == "curseforge") mr.removePrefix("cf-") else ""

    /**
     * Display name for the three external sources. Any other src, including the empty default,
     * gives "", so an entry has a name here exactly when ext is true.
     */
    val srcName: String
        get() = when (src) { "modrinth" -> "Modrinth"; "curseforge" -> "CurseForge"; "horimods" -> "HoriMods"; else -> "" }
}
