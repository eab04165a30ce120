/*
 * Checks Packs against the Robolectric app's game folder. check accepts or refuses zip bytes;
 * setOn rewrites the two pack lists in options.txt, or queues the change in a pending file while
 * options.txt is missing. add, list and remove manage the packs folder. Each test writes
 * options.txt first, then reads it back line by line through line.
 */
package dev.quadavio.app

import android.app.ActivityManager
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PacksRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    private val options get() = File(Paths.gameDir(c), "options.txt")
    private val pending get() = File(Paths.gameDir(c), "tint-packs-pending.json")

    /**
     * Each file entry gets a single byte; names ending in "/" become directory entries with no
     * data.
     */
    private fun zip(vararg names: String): ByteArray = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> for (n in names) { z.putNextEntry(ZipEntry(n)); if (!n.endsWith("/")) z.write(1); z.closeEntry() } }
    }.toByteArray()

    private fun refused(bytes: ByteArray, why: String) {
        // Passes only when check throws and its message contains why.
        try { Packs.check(bytes); fail("accepted: $why") } catch (e: Exception) { assertTrue(e.message!!, why in e.message!!) }
    }

    /**
     * Takes the one line starting with "key:" and returns everything after its first colon.
     */
    private fun line(key: String) = options.readLines().single { it.startsWith("$key:") }.substringAfter(':')

    @Test fun checkNeedsZipWithPackMcmetaAndAssetsUnderTheShallowestRoot() {
        refused("not a zip at all".toByteArray(), "not a .zip")
        refused(zip("assets/a.png"), "no pack.mcmeta")
        // a directory entry alone is not content
        refused(zip("pack.mcmeta", "assets/"), "no assets")
        // assets must sit beside the root pack.mcmeta, not beside a deeper one
        refused(zip("P/pack.mcmeta", "P/sub/pack.mcmeta", "P/sub/assets/a.png"), "no assets")
        Packs.check(zip("P/pack.mcmeta", "P/assets/x/a.png"))
        Packs.check(zip("pack.mcmeta", "assets/a.png"))
    }

    @Test fun setOnRewritesBothListsAndKeepsOtherLines() {
        options.writeText("fov:0.5\nresourcePacks:[\"file/a.zip\"]\nincompatibleResourcePacks:[\"file/a.zip\",\"file/gone.zip\"]\nlang:en\n")
        Packs.setOn(c, "b.zip", true)
        // "vanilla" is put first although the file lacked it.
        assertEquals("[\"vanilla\",\"file/a.zip\",\"file/b.zip\"]", line("resourcePacks"))
        // kept a subset of the enabled list; the enabled pack goes last
        assertEquals("[\"file/a.zip\",\"file/b.zip\"]", line("incompatibleResourcePacks"))
        assertTrue(options.readLines().containsAll(listOf("fov:0.5", "lang:en")))
        Packs.setOn(c, "a.zip", false)
        Packs.setOn(c, "b.zip", true)
        // Turning on b.zip a second time adds no duplicate.
        assertEquals("[\"vanilla\",\"file/b.zip\"]", line("resourcePacks"))
        assertEquals(setOf("vanilla", "file/b.zip"), Packs.onIds(c))
        // With options.txt present, edits go straight into it and no pending file is left.
        assertFalse(pending.exists())
    }

    @Test fun setOnClearsThePackCacheOnlyWhileTheGameIsNotRunning() {
        options.writeText("resourcePacks:[\"vanilla\"]\n")
        val cache = File(Paths.gameDir(c), ".horizon-cache/resourcepacks").apply { mkdirs() }
        val game = ActivityManager.RunningAppProcessInfo().apply { processName = "${c.packageName}:game" }
        // A process named "<package>:game" stands for the running game.
        shadowOf(c.getSystemService(ActivityManager::class.java)).setProcesses(listOf(game))
        Packs.setOn(c, "a.zip", true)
        assertTrue(cache.exists())
        shadowOf(c.getSystemService(ActivityManager::class.java)).setProcesses(emptyList())
        Packs.setOn(c, "a.zip", false)
        assertFalse(cache.exists())
    }

    @Test fun editsWaitUntilOptionsExistThenApplyPending() {
        options.delete()
        Packs.setOn(c, "a.zip", true)
        Packs.setOn(c, "b.zip", true)
        Packs.setOn(c, "b.zip", false)
        // With no options.txt the edits are queued. onIds reads them from the queue: a.zip on,
        // b.zip on and then off again.
        assertEquals(setOf("file/a.zip"), Packs.onIds(c))
        assertFalse(options.exists())
        options.writeText("resourcePacks:[\"vanilla\",\"file/b.zip\"]\n")
        Packs.applyPending(c)
        // The queued b.zip off removes it from the list, and a.zip on adds it.
        assertEquals("[\"vanilla\",\"file/a.zip\"]", line("resourcePacks"))
        assertFalse(pending.exists())
    }

    @Test fun addKeepsCheckedPackOnAndRemoveStaysInsideTheFolder() {
        options.writeText("resourcePacks:[\"vanilla\"]\n")
        try { Packs.add(c, "bad.zip", zip("readme.txt")); fail() } catch (_: Exception) {}
        // A refused pack is not left in the packs folder.
        assertFalse(File(Packs.dir(c), "bad.zip").exists())
        Packs.add(c, "good.zip", zip("pack.mcmeta", "assets/a.png"))
        assertEquals(listOf("good.zip" to true), Packs.list(c).map { it.file to it.on })
        val outside = File(Paths.gameDir(c), "options.txt")
        Packs.remove(c, "../options.txt")
        // A name that climbs out of the packs folder deletes nothing.
        assertTrue(outside.exists())
        Packs.remove(c, "good.zip")
        assertEquals(emptyList<Pack>(), Packs.list(c))
        // Removing the pack also takes it out of resourcePacks.
        assertEquals("[\"vanilla\"]", line("resourcePacks"))
    }
}
