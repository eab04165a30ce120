package dev.quadavio.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import dev.quadavio.stubs.CurseProxy
import dev.quadavio.stubs.Files
import dev.quadavio.stubs.GitHub
import dev.quadavio.stubs.ModIndex
import dev.quadavio.stubs.ModrinthApi
import dev.quadavio.stubs.StandIns
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 11 to 14: Discover's lists, project sheet and installs, tapped through the Discover screen, the stand-ins serving. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class DiscoverJobsTest : LauncherJobs() {
    private val c: Context get() = app

    /** Starts the launcher, waits out the first unpack and opens Discover. */
    private fun discover() {
        open()
        tap("Discover")
    }

    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
    private fun tap(text: String) = rule.onAllNodesWithText(text).onLast().shown().performClick()
    private fun tapFirst(text: String) = rule.onAllNodesWithText(text).onFirst().shown().performClick()
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    private fun shows(text: String) = rule.waitUntil(30_000) { count(text) > 0 }
    private fun top(text: String) = rule.onAllNodesWithText(text).onFirst().fetchSemanticsNode().positionInRoot.let { it.y * 10_000 + it.x }
    private fun search(q: String) = rule.onNode(hasSetTextAction()).performTextReplacement(q)

    /** A resource pack .zip the app accepts: pack.mcmeta and one asset. */
    private fun pack(name: String) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z ->
            z.putNextEntry(ZipEntry("pack.mcmeta")); z.write("""{"pack":{"description":"$name"}}""".toByteArray())
            z.putNextEntry(ZipEntry("assets/minecraft/textures/$name.png")); z.write(name.toByteArray())
        }
    }.toByteArray()

    private fun mr(title: String, kind: String = "resourcepack", downloads: Long = 10) = ModrinthApi.add(JSONObject()
        .put("title", title).put("project_type", kind).put("description", "$title for Tint").put("downloads", downloads)
        .put("author", "ann").put("license", JSONObject().put("id", "MIT").put("name", "MIT License")))

    private fun cf(name: String, downloads: Long = 10, dist: Boolean = true, body: String = "") = JSONObject()
        .put("name", name).put("kind", "resourcepack").put("summary", "$name from CurseForge").put("downloads", downloads)
        .put("dist", dist).put("body", body).put("license", "CC0")

    // Job 11: index and HoriMods in shelves by kind, then search, filter and Popular/A–Z over them.
    @Test fun browse() {
        StandIns.start()
        ModIndex.add(JSONObject().put("id", "stone_paths").put("name", "Stone Paths").put("kind", "mod").put("downloads", 50),
            "stone_paths.hmod", byteArrayOf(1), JSONObject().put("api", "1.0").put("capabilities", JSONArray().put("registries")))
        ModIndex.add(JSONObject().put("id", "soft_light").put("name", "Soft Light").put("kind", "resourcepack").put("downloads", 900),
            "soft_light.zip", pack("soft"))
        GitHub.put("example-owner/example-mod-list", "mods/Lanterns/lanterns-1.2.hmod", byteArrayOf(2))
        discover()
        shows("Lanterns")
        assertEquals(2, count("Content mods")) // the chip and the shelf
        shows("All 2"); shows("Soft Light")

        search("lantern")
        rule.waitUntil(30_000) { count("Stone Paths") == 0 }
        assertEquals(1, count("Lanterns"))
        search("")
        tapFirst("Content mods")
        rule.waitUntil(30_000) { count("Soft Light") == 0 }
        assertTrue(top("Stone Paths") < top("Lanterns"))
        tap("A\u2013Z")
        rule.waitUntil(30_000) { top("Lanterns") < top("Stone Paths") }
    }

    // Job 11, error path: the index doesn't load, says so, and Try again loads it.
    @Test fun browseTryAgain() {
        StandIns.start()
        ModIndex.add(JSONObject().put("id", "soft_light").put("name", "Soft Light").put("kind", "resourcepack"), "soft_light.zip", pack("soft"))
        StandIns.failing["mod-index.example"] = 503
        discover()
        shows("The mod list didn't load (the server answered 503).")
        StandIns.failing.clear()
        tapFirst("Try again") // the index's note, above HoriMods' (no list on GitHub here)
        shows("Soft Light")
        assertEquals(0, count("The mod list didn't load (the server answered 503)."))
    }

    // Job 12: resource packs from Modrinth and CurseForge merged, a name on both shown once, More pages on, A–Z sorts.
    @Test fun remoteLists() {
        StandIns.start()
        for (i in 1..25) mr("Pack %02d".format(i), downloads = 1000L - i)
        CurseProxy.add(cf("Aurora Glow", downloads = 1)); CurseProxy.add(cf("Pack 03", downloads = 5000))
        discover()
        tapFirst("Resource packs")
        shows("Pack 24"); shows("Aurora Glow")
        assertEquals(1, count("Pack 03"))
        assertEquals(0, count("Pack 25"))
        assertTrue(top("Pack 01") < top("Aurora Glow"))
        // scrolled to, the button sits under the tab bar: pressed through its click action
        rule.onNodeWithText("More").shown().performSemanticsAction(SemanticsActions.OnClick)
        shows("Pack 25")
        tap("A\u2013Z")
        rule.waitUntil(30_000) { count("Aurora Glow") > 0 && top("Aurora Glow") < top("Pack 01") }
        assertEquals(0, count("Pack 25"))
    }

    // Job 12, error path: Modrinth answers 429; CurseForge's packs still show, and Try again brings Modrinth's.
    @Test fun remoteListTooManyRequests() {
        StandIns.start()
        mr("Pack 01"); CurseProxy.add(cf("Aurora Glow"))
        StandIns.failing["api.modrinth.com"] = 429
        discover()
        tapFirst("Resource packs")
        shows("Packs from Modrinth didn't load (asked to wait a minute).")
        shows("Aurora Glow")
        StandIns.failing.clear()
        tap("Try again")
        shows("Pack 01")
    }

    // Job 13: a Modrinth pack's sheet loads its body (rendered), licence and what it needs; a CurseForge one links out.
    @Test fun projectSheet() {
        StandIns.start()
        val base = mr("Base Textures", downloads = 1)
        val glass = mr("Crisp Glass", downloads = 500).put("body", "# Clear\nPanes with **crisp** edges.").put("source_url", "https://git.example/glass")
        ModrinthApi.addVersion(base.getString("id"), "base.zip", pack("base"))
        ModrinthApi.addVersion(glass.getString("id"), "glass.zip", pack("glass"), mapOf(base.getString("id") to "required"))
        CurseProxy.add(cf("Cave Moss", dist = false, body = "Moss for **caves**."))
        discover()
        shows("Crisp Glass"); tap("Crisp Glass")
        shows("Panes with crisp edges.")
        shows("MIT License")
        shows("Also installs Base Textures: Crisp Glass needs it.")
        act.runOnUiThread { act.onBackPressedDispatcher.onBackPressed() }
        shows("Cave Moss"); tap("Cave Moss")
        shows("Moss for caves.")
        shows("CurseForge page")
    }

    // Job 14: a Modrinth pack installs with the pack it needs first (checksum, size), then shows as installed and in Library.
    @Test fun install() {
        StandIns.start()
        val base = mr("Base Textures", downloads = 1)
        val glass = mr("Crisp Glass", downloads = 500)
        ModrinthApi.addVersion(base.getString("id"), "base.zip", pack("base"))
        ModrinthApi.addVersion(glass.getString("id"), "glass.zip", pack("glass"), mapOf(base.getString("id") to "required"))
        CurseProxy.add(cf("Cave Moss"), "cave-moss.zip", pack("moss"))
        discover()
        shows("Crisp Glass"); tap("Crisp Glass")
        shows("Also installs Base Textures: Crisp Glass needs it.")
        tap("Install")
        shows("Installed Crisp Glass and Base Textures. On from the next Play.")
        val on = Packs.onIds(c)
        assertTrue("file/glass.zip" in on && "file/base.zip" in on)
        assertTrue(File(Packs.dir(c), "base.zip").isFile)
        tap("Show in Library")
        rule.waitUntil(30_000) { state.tab == Tab.Library && state.instOpen }
        shows("Crisp Glass"); shows("Base Textures")

        tap("Discover"); shows("Cave Moss"); tap("Cave Moss")
        tap("Install")
        shows("Installed Cave Moss. On from the next Play.")
        assertTrue("file/cave-moss.zip" in Packs.onIds(c))
    }

    // Job 14, error path: a release file that isn't the one the index names is refused and nothing is kept.
    @Test fun installChecksumMismatch() {
        StandIns.start()
        val data = pack("old")
        ModIndex.add(JSONObject().put("id", "old_stones").put("name", "Old Stones").put("kind", "resourcepack"), "old-stones.zip", data)
        Files.put("github.com", "old_stones/old_stones/releases/download/v1/old-stones.zip", data.copyOf().also { it[10]++ })
        discover()
        shows("Old Stones"); tap("Old Stones")
        tap("Install")
        shows("That isn't old-stones.zip from the release: its checksum doesn't match. Try again.")
        assertFalse(File(Packs.dir(c), "old-stones.zip").exists())
    }
}
