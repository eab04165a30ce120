/*
 * Checks the reasons Unpack.problem gives, in the order they arise: no resources folder, then no
 * stamp, then none after Unpack.run, then a count of damaged or missing files. The last step shows
 * that a stamp which no longer matches outranks missing files.
 */
package dev.quadavio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Why the game's files must be unpacked again. */
@RunWith(RobolectricTestRunner::class)
class UnpackTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    @Test fun problemTellsFirstStartNoStampDamageAndNewVersion() {
        val dest = Paths.resources(c)
        assertEquals("first start", Unpack.problem(c))
        dest.mkdirs()
        assertEquals("no stamp", Unpack.problem(c))
        Unpack.run(c) {}
        assertNull(Unpack.problem(c))
        // Appending one byte keeps the file present, so problem must notice changed contents as
        // well as missing files.
        File(dest, "data/blocks.txt").appendText("!")
        assertEquals("1 of 4 files missing or damaged, first data/blocks.txt", Unpack.problem(c))
        File(dest, "data/blocks.txt").delete(); File(dest, "version.txt").delete()
        // version.txt is named first although data/blocks.txt sorts before it by path.
        assertEquals("2 of 4 files missing or damaged, first version.txt", Unpack.problem(c))
        File(dest, ".unpacked").writeText("0:0")
        // The two files are still missing here, yet the changed stamp is reported instead of the
        // count.
        assertEquals("new version", Unpack.problem(c))
    }
}
