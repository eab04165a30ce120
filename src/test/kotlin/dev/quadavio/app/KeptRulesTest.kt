package dev.quadavio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeptRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    private fun kept(file: String, mr: String, with: String = "", requires: List<String> = emptyList(), title: String = mr, onDisk: Boolean = true) {
        Kept.keep(c, file, Project(mr, title, "resourcepack", mr = mr, src = "modrinth"), with, requires)
        if (onDisk) File(Packs.dir(c).apply { mkdirs() }, file).writeText("x")
    }

    @Test fun removableWithOffersOnlyPacksThisFileAloneStillNeeds() {
        kept("a.zip", "A", with = "M", title = "")
        kept("b.zip", "B", with = "M")
        kept("c.zip", "C", with = "M", onDisk = false)
        kept("d.zip", "D", with = "M")
        kept("own.zip", "E")
        kept("other.zip", "O", requires = listOf("B"))
        kept("gone.zip", "G", requires = listOf("A"), onDisk = false)
        kept("main.zip", "M", requires = listOf("A", "B", "C", "E"))
        // A: only main needs it (gone.zip is not on disk); B: other.zip still needs it; C: not on
        // disk; D: not required by main; E: the user's own choice, not kept along with anything
        assertEquals(listOf("a.zip" to "a"), Kept.removableWith(c, "main.zip"))
        assertEquals(emptyList<Pair<String, String>>(), Kept.removableWith(c, "a.zip"))
        // keeping the same project under a new name drops the old entry
        kept("a2.zip", "A", with = "M", title = "Pack A")
        assertEquals(listOf("a2.zip" to "Pack A"), Kept.removableWith(c, "main.zip"))
    }
}
