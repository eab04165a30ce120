/*
 * Checks Discover's pure rules without Android. Discover.verdict sorts a project into a verdict
 * from its source, the installed mods and a set of built-in ids. safeName cleans a download's file
 * name, and plain turns Markdown and HTML into text. Requirements.sort splits a project's
 * dependencies into groups, and Requirements.names joins names for a sentence.
 */
package dev.quadavio.app

import org.junit.Assert.assertEquals
import org.junit.Test

/** Discover.verdict, safeName and plain; Requirements.sort and names. */
class DiscoverRulesTest {
    /**
     * This is the only installed mod passed to verdict, and "golden_hour" is the only id in the
     * set beside it.
     */
    private val create = Mod("create", "Create", "", "", "", "", "", "")

    /**
     * No gives its chip text, Builtin gives "builtin:" plus the mod id (or "null" with no mod),
     * and any other verdict gives its toString.
     */
    private fun v(p: Project) = when (val r = Discover.verdict(p, listOf(create), setOf("golden_hour"))) {
        is Verdict.No -> r.chip
        is Verdict.Builtin -> "builtin:${r.mod?.id}"
        else -> r.toString()
    }

    @Test fun verdictBySourceThenBuiltInThenKind() {
        // From horimods, only a matching modId makes a native mod built in; without one it doesn't
        // work, and a plain mod is "Not tried".
        val hori = Project("x", "X", "mod", src = "horimods")
        assertEquals("builtin:create", v(hori.copy(modId = "create", kind = "native-mod")))
        assertEquals("Doesn't work", v(hori.copy(kind = "native-mod")))
        assertEquals("Computers only", v(hori.copy(kind = "shader")))
        assertEquals("Not tried", v(hori))
        // From Modrinth, revoked is not refused, and a shader stays "Computers only" even with the
        // golden_hour id; a CurseForge project that isn't distributable becomes a link.
        val mr = Project("create", "C", "mod", src = "modrinth", mr = "m1")
        assertEquals("Install", v(mr.copy(revoked = true)))
        assertEquals("Computers only", v(mr.copy(kind = "shader", id = "golden_hour")))
        assertEquals("Link", v(mr.copy(src = "curseforge", dist = false)))
        assertEquals("Install", v(mr.copy(src = "curseforge")))
        // With the default source, a revoked project is refused before the built-in check. A
        // golden_hour shader is built in with no mod, but a shaderpack with that id is refused.
        val reg = Project("p", "P", "resourcepack")
        assertEquals("Not supported", v(reg.copy(id = "create", revoked = true)))
        assertEquals("builtin:create", v(reg.copy(id = "create", kind = "mod")))
        assertEquals("PC only", v(reg.copy(id = "zoom", kind = "mod", contentMod = true)))
        assertEquals("Install", v(reg))
        assertEquals("Install", v(reg.copy(kind = "mod", contentMod = true)))
        assertEquals("Not supported", v(reg.copy(kind = "mod")))
        assertEquals("builtin:null", v(reg.copy(id = "golden_hour", kind = "shader")))
        assertEquals("Computers only", v(reg.copy(kind = "shader")))
        assertEquals("Not supported", v(reg.copy(id = "golden_hour", kind = "shaderpack")))
        assertEquals("PC only", v(reg.copy(kind = "native-mod")))
    }

    @Test fun safeNameKeepsAsciiLettersDigitsAndDotsOnlyAndNoLeadingDot() {
        // Accented letters, spaces and brackets each become "_" while "+" and "-" are kept, so
        // "Café pack (1)" turns into "Caf__pack__1_".
        assertEquals("Caf__pack__1_+v2-b.zip", Discover.safeName("Café pack (1)+v2-b.zip"))
        assertEquals("a_b_c.zip", Discover.safeName("a/b\\c.zip"))
        // Slashes become "_" and leading dots are dropped; a name with nothing left falls back to
        // "pack.zip".
        assertEquals("_evil.zip", Discover.safeName("../evil.zip"))
        assertEquals("pack.zip", Discover.safeName(".."))
    }

    @Test fun plainCutsTagsImagesAndMarksButKeepsCode() {
        val md = "# Title\r\n<p align=\"center\">\n<img src=\"x.png\">\n</p>\n![shot](s.png)\n[![badge](b.svg)](l)\n<!-- note -->\n\n" +
            "Some **bold** `code` and [a link](https://x) &amp; <b>more</b>\n- one\n* two\n\n\n\n```\n  **as is** [x](y)\n```\nend"
        // Headings, HTML tags, images, badges and comments go, and &amp; becomes "&". Both "-" and
        // "*" items become bullets, and runs of blank lines shrink to one. The fenced block keeps
        // its indent and marks unchanged.
        assertEquals("Title\n\nSome bold code and a link & more\n\u2022 one\n\u2022 two\n\n  **as is** [x](y)\nend", Discover.plain(md))
    }

    private fun dep(name: String, slug: String, kind: String, dist: Boolean = true) = Dep(Project(slug, name, kind), slug, kind, dist)

    @Test fun sortSplitsDepsIntoInstalledBuiltInAndNeeded() {
        val r = Requirements.sort(listOf(
            dep("Pack", "pack", "resourcepack"), dep("Iris Shader", "iris", "shader"),
            dep("Sodium", "sodium", "mod"), dep("ETF", "entity-texture-features-fabric", "mod", dist = false),
            dep("Locked", "locked", "resourcepack", dist = false), dep("Lib", "lib", "mod"),
        ))
        // Resource pack and shader dependencies go to also, the group that is installed too.
        assertEquals(listOf("pack", "iris"), r.also.map { it.id })
        // ETF is listed under its display name and stays built in even though it isn't
        // distributable.
        assertEquals(listOf("Sodium", "Entity Texture Features"), r.builtin)
        // A needed dependency that isn't distributable says to get it from its CurseForge page.
        assertEquals(listOf("Locked, from its CurseForge page", "Lib"), r.needs)
        // One name stands alone, two join with "and", and three take commas with "and" before the
        // last.
        assertEquals(listOf("", "a", "a and b", "a, b and c"),
            listOf(listOf(), listOf("a"), listOf("a", "b"), listOf("a", "b", "c")).map { Requirements.names(it) })
    }
}
