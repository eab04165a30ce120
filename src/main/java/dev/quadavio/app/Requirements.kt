package dev.quadavio.app

// One answer for "what does installing this need".
object Requirements {
    // Dependencies reported by name as built in instead of being installed.
    private val builtInBy = mapOf(
        "entity-model-features" to "Entity Model Features",
        "entitytexturefeatures" to "Entity Texture Features",
        "entity-texture-features-fabric" to "Entity Texture Features",
        "continuity" to "Continuity",
        "cit-resewn" to "CIT Resewn",
        "fusion-connected-textures" to "Fusion",
        "iris" to "Iris", "irisshaders" to "Iris", "oculus" to "Oculus",
        "sodium" to "Sodium", "optifine" to "OptiFine",
    )

    internal fun sort(deps: List<Dep>): Reqs {
        val also = mutableListOf<Project>()
        val needs = mutableListOf<String>()
        val builtin = mutableListOf<String>()
        for (d in deps) {
            // Distributable packs are checked before the built-in table, so they are installed
            // even if their slug is listed there.
            if ((d.kind == "resourcepack" || d.kind == "shader") && d.dist) {
                // Distributable packs are installed along with the project.
                also += d.project
                continue
            }
            val builtInName = builtInBy[d.slug]
            if (builtInName != null) { builtin += builtInName; continue }
            if (d.kind == "resourcepack" || d.kind == "shader") {
                // Packs that can't be redistributed have to be fetched by hand.
                needs += "${d.project.name}, from its CurseForge page"
            } else {
                needs += d.project.name
            }
        }
        return Reqs(also, needs, builtin)
    }

    // Collects the requirements of a project, following required projects
    // recursively.
    @Throws(Exception::class)
    fun read(p: Project): Reqs = deep(p, 0, mutableSetOf(p.mr))

    // Goes at most three levels below the starting project; `seen` keeps each
    // project from being listed twice.
    @Throws(Exception::class)
    private fun deep(p: Project, depth: Int, seen: MutableSet<String>): Reqs {
        val r = if (p.src == "curseforge") CurseForge.requirements(p) else Modrinth.requirements(p)
        val also = mutableListOf<Project>()
        val needs = r.needs.toMutableList()
        val builtin = r.builtin.toMutableList()
        for (d in r.also) {
            // add returns false for an id already met, which also stops cycles.
            if (!seen.add(d.mr)) continue
            // Past depth 3 a dependency is still listed, but its own requirements are not read.
            if (depth < 3) {
                val sub = deep(d, depth + 1, seen)
                also += sub.also; needs += sub.needs; builtin += sub.builtin
            }
            // Each dependency comes after its own requirements.
            also += d
        }
        // also needs no distinct, since seen already admits each id once.
        return Reqs(also, needs.distinct(), builtin.distinct())
    }

    // Joins names as "a, b and c".
    fun names(a: List<String>): String = when (a.size) {
        // An empty list gives an empty string.
        0 -> ""
        1 -> a[0]
        else -> a.dropLast(1).joinToString(", ") + " and " + a.last()
    }
}
