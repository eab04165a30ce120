/*
 * Writes world folders and gzipped NBT level.dat files by hand under Paths.saves, then checks
 * Worlds.freeFolder, Worlds.seed, LevelDat.read, Worlds.load and Worlds.rename against them.
 * level() frames each file as a root compound; tag() writes each tag's type byte and name. The
 * bodies mix every tag type, nested compounds and wrong-typed fields to show which values the
 * reader keeps.
 */
package dev.quadavio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.DataOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** World folders, seeds and level.dat. */
@RunWith(RobolectricTestRunner::class)
class WorldsRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    /** A gzipped level.dat whose root compound holds what [body] writes. */
    private fun level(folder: String, body: DataOutputStream.() -> Unit): File =
        File(Paths.saves(c), "$folder/level.dat").also { f ->
            f.parentFile!!.mkdirs()
            // Type 10 with an empty name opens the root compound; the final 0 is the end tag that
            // closes it after the body's tags.
            DataOutputStream(GZIPOutputStream(f.outputStream())).use { it.writeByte(10); it.writeUTF(""); it.body(); it.writeByte(0) }
        }

    /**
     * writeUTF puts a two-byte length before the name, which is how NBT stores tag names.
     */
    private fun DataOutputStream.tag(type: Int, name: String) { writeByte(type); writeUTF(name) }

    @Test fun freeFolderReplacesReservedCharsAndNumbersFromTwo() {
        // " a/b:c.d? " is trimmed, then each of / : . ? becomes _, giving "a_b_c_d_".
        assertEquals("a_b_c_d_", Worlds.freeFolder(c, " a/b:c.d? "))
        assertEquals("World", Worlds.freeFolder(c, "   "))
        File(Paths.saves(c), "Castle").mkdirs()
        // A taken name gets " (2)", then " (3)" once that is taken too.
        assertEquals("Castle (2)", Worlds.freeFolder(c, "Castle"))
        File(Paths.saves(c), "Castle (2)").mkdirs()
        assertEquals("Castle (3)", Worlds.freeFolder(c, "Castle"))
    }

    @Test fun seedIsTheNumberOrTheTextsHash() {
        // Trimmed numeric text parses as a Long, even past Int range; other text gives the trimmed
        // text's hashCode, and blank text gives null.
        assertEquals(-42L, Worlds.seed(" -42 "))
        assertEquals(9_000_000_000L, Worlds.seed("9000000000"))
        assertEquals("Glacier".hashCode().toLong(), Worlds.seed(" Glacier "))
        assertNull(Worlds.seed("  "))
    }

    @Test fun levelDatReadsDataPastEveryOtherTagType() {
        val f = level("w") {
            // Tags of types 1 to 12 come before Data; the reader has to skip each by its own
            // layout. One example is the list of two compounds, each a string tag and an end byte.
            tag(1, "b"); writeByte(1); tag(2, "s"); writeShort(2); tag(3, "i"); writeInt(3)
            tag(4, "l"); writeLong(4); tag(5, "f"); writeFloat(5f); tag(6, "d"); writeDouble(6.0)
            tag(7, "ba"); writeInt(3); write(byteArrayOf(1, 2, 3)); tag(8, "str"); writeUTF("LevelName")
            tag(9, "list"); writeByte(10); writeInt(2); repeat(2) { tag(8, "n"); writeUTF("x"); writeByte(0) }
            tag(11, "ia"); writeInt(2); writeInt(1); writeInt(2); tag(12, "la"); writeInt(1); writeLong(9)
            tag(10, "Data")
            // Player is a compound inside Data whose own LevelName "nested" must not be taken as
            // the world's name.
            tag(10, "Player"); tag(8, "LevelName"); writeUTF("nested"); writeByte(0)
            // An int-typed LevelName is passed over, so the later string one, "Castle", is the
            // name read.
            tag(3, "LevelName"); writeInt(0) // wrong type: skipped
            tag(8, "LevelName"); writeUTF("Castle")
            tag(4, "LastPlayed"); writeLong(1_700_000_000_123L)
            tag(3, "GameType"); writeInt(1)
            tag(3, "DataVersion"); writeInt(3700)
            // This closes Data; the "after" tag sits outside it.
            writeByte(0)
            tag(8, "after"); writeUTF("z")
        }
        val d = LevelDat.read(f)!!
        assertEquals("Castle", d.name)
        assertEquals(1_700_000_000_123L, d.lastPlayed)
        assertEquals(1, d.gameType)
        // A tint-title.txt beside level.dat overrides the stored name, trimmed.
        File(f.parentFile, "tint-title.txt").writeText(" Keep \n")
        assertEquals("Keep", LevelDat.read(f)!!.name)
        // A root tag that is not a compound (type 8) makes read return null.
        DataOutputStream(GZIPOutputStream(f.outputStream())).use { it.writeByte(8); it.writeUTF("") }
        assertNull(LevelDat.read(f))
    }

    @Test fun loadFallsBackToTheFolderAndRenameKeepsIt() {
        level("new") { tag(10, "Data"); tag(8, "LevelName"); writeUTF("Fresh"); tag(4, "LastPlayed"); writeLong(2_000); tag(3, "GameType"); writeInt(1); writeByte(0) }
        level("old") { tag(10, "Data"); tag(8, "LevelName"); writeUTF(" "); tag(4, "LastPlayed"); writeLong(1_000); writeByte(0) }
        // Not gzip, so level.dat can't be read; the world is still listed, titled by its folder.
        File(Paths.saves(c), "broken/level.dat").apply { parentFile!!.mkdirs(); writeText("not nbt"); setLastModified(500_000) }
        // A folder with no level.dat is left out of the list.
        File(Paths.saves(c), "empty").mkdirs()
        val ws = Worlds.load(c)
        assertEquals(listOf("broken", "new", "old"), ws.map { it.folder })
        assertEquals(listOf("broken", "Fresh", "old"), ws.map { it.title })
        // Only new has GameType 1; old has no GameType tag and counts as not creative.
        assertEquals(listOf(false, true, false), ws.map { it.creative })
        // The new title is trimmed, and the world keeps its folder "new": no Castle folder appears
        // and level.dat stays in place.
        Worlds.rename(c, ws[1], "  Castle  ")
        val w = Worlds.load(c).first { it.folder == "new" }
        assertEquals("Castle", w.title)
        assertTrue(File(Paths.saves(c), "new/level.dat").isFile)
        assertFalse(File(Paths.saves(c), "Castle").exists())
    }
}
