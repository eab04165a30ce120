/*
 * Checks how Mods reads and rewrites horizon-mods.txt, and how TintMods installs, lists, switches
 * and removes .hmod files in the horizon-mods folder. Zips are built in memory, so each test
 * controls exactly which entries a mod has. The tests write the text file directly and compare the
 * lines read back, so the kept lines' order and spelling are part of what is pinned.
 */
package dev.quadavio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mods.on/save and TintMods' manifest, list, on/off and removal. */
@RunWith(RobolectricTestRunner::class)
class ModsRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val txt get() = File(Paths.gameDir(c), "horizon-mods.txt")
    private val hmods get() = File(Paths.gameDir(c), "horizon-mods")

    /**
     * A Mod with every field but its ids left empty, enough for Mods.save.
     */
    private fun mod(id: String) = Mod(id, id, "", "", "", "", "", "")

    /**
     * A null toml leaves out horizon-mod.toml; each extra name becomes an empty entry.
     */
    private fun hmod(toml: String?, vararg extra: String): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z ->
            if (toml != null) { z.putNextEntry(ZipEntry("horizon-mod.toml")); z.write(toml.toByteArray()); z.closeEntry() }
            for (n in extra) { z.putNextEntry(ZipEntry(n)); z.closeEntry() }
        }
    }.toByteArray()

    @Test fun onCountsOnlyModLinesWithTrue() {
        // Only "a" and "b" count. A value trimmed to exactly "true" is needed, so "TRUE", "1", a
        // missing colon, a non-"mod." key, ":false" and a trailing ":x" are all rejected.
        txt.writeText("mod.a:true\nmod.b: true \nmod.c:TRUE\nmod.d:1\nmod.e\nx.f:true\nmod.g:false\nmod.h:true:x\n")
        assertEquals(setOf("a", "b"), Mods.on(c))
        txt.delete()
        // With no file, the set is empty rather than an error.
        assertEquals(emptySet<String>(), Mods.on(c))
    }

    @Test fun saveRewritesCatalogueAndPcOnlyLinesKeepingTheRest() {
        txt.writeText("mod.a:true\nmod.tintx:true\nother:1\n\nmod.zoom:true\nmod.b:false\n")
        Mods.save(c, listOf(mod("a"), mod("b")), setOf("b"))
        val lines = txt.readLines().filter { it.isNotEmpty() }
        // Lines for ids outside the catalogue, such as tintx and other:1, keep their place first.
        // Catalogue mods follow, set from the chosen set, so a turns false and b true.
        assertEquals(listOf("mod.tintx:true", "other:1", "mod.a:false", "mod.b:true"), lines.take(4))
        assertEquals(Mods.pcOnly.map { "mod.$it:false" }.toSet(), lines.drop(4).toSet())
        // No key before ':' may appear twice after a save.
        assertEquals(lines.size, lines.map { it.substringBefore(':') }.toSet().size)
        assertEquals(setOf("tintx", "b"), Mods.on(c))
    }

    @Test fun installRefusesWhatIsNotACodeFreeTintModWithAValidId() {
        val cases = mapOf(
            hmod("id = \"a\"", "META-INF/MANIFEST.MF") to "Java mod",
            hmod("id = \"a\"", "fabric.mod.json") to "Java mod",
            hmod(null, "x.png") to "no horizon-mod.toml",
            hmod("id = \"a\"", "mod.wasm") to "has code",
            hmod("name = \"x\"") to "no valid id",
            hmod("id = \"Bad-Id\"") to "no valid id",
            hmod("id = \"${"a".repeat(65)}\"") to "no valid id",
        )
        // fail throws an AssertionError, which is not an Exception, so the catch only takes the
        // app's refusals. Each refusal's message must contain the expected reason.
        for ((bytes, why) in cases) try { TintMods.install(c, bytes); fail(why) } catch (e: Exception) { assertTrue(e.message!!, why in e.message!!) }
        assertEquals(emptyList<TintMod>(), TintMods.list(c))
        // An id of 64 letters is accepted while 65 is refused. With no name in the toml, install
        // returns the id.
        assertEquals("a".repeat(64), TintMods.install(c, hmod("id = \"${"a".repeat(64)}\"")))
    }

    @Test fun installedModsAreListedTurnedOffAndRemoved() {
        txt.writeText("mod.create:true\n")
        // A '#' inside quotes stays part of the value, while a '#' after whitespace starts a
        // comment, so the name is "Stone #1". Unquoted values are read too, as "Zeta" shows.
        val toml = "# a mod\nid = \"stone_plus\" # its id\nname = \"Stone #1\" extra\n"
        assertEquals("Stone #1", TintMods.install(c, hmod(toml)))
        assertEquals("Zeta", TintMods.install(c, hmod("id = b_mod\nname = Zeta # later\n")))
        File(hmods, "tint-c.hmod.part").writeBytes(hmod("id = \"c\""))
        File(hmods, "other.hmod").writeBytes(hmod("id = \"d\""))
        File(hmods, "tint-broken.hmod").writeText("not a zip")
        // Only the two installed tint-*.hmod files are listed, each on after install. The .part
        // file, the file without the tint- prefix and the unreadable zip are skipped.
        assertEquals(listOf(TintMod("stone_plus", "Stone #1", "tint-stone_plus.hmod", true), TintMod("b_mod", "Zeta", "tint-b_mod.hmod", true)),
            TintMods.list(c))
        TintMods.set(c, "stone_plus", false)
        assertEquals(listOf(false, true), TintMods.list(c).map { it.on })
        TintMods.remove(c, TintMods.list(c)[0])
        assertFalse(File(hmods, "tint-stone_plus.hmod").exists())
        // Removing stone_plus deletes its file and its line; the create and b_mod lines stay.
        assertEquals(listOf("mod.create:true", "mod.b_mod:true"), txt.readLines().filter { it.isNotEmpty() })
        assertEquals(setOf("create", "b_mod"), Mods.on(c))
    }
}
