/*
 * Runs the Library screen end to end: MainActivity starts through LauncherJobs.open, taps reach
 * its sheets, and the test checks the files and Prefs the app writes. Pickers are answered by
 * taking the start-for-result request the app made and feeding back a content Uri. That Uri is
 * backed on the shadow ContentResolver by a registered input or output stream. Icon buttons carry
 * no text, so helpers find them by their row's vertical position and order them left to right.
 * Steps depend on order: an instance created, opened or picked is the one that later taps act on.
 */
package dev.quadavio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.BaseCursor

/** Jobs 9 and 10: the Library's instances and an instance's content, tapped through the Library screen and its sheets.
 *  A picked file (photo, .zip, where to save) comes back as the activity result the picker would give. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class LibraryJobsTest : LauncherJobs() {
    private val c: Context get() = app
    /**
     * Files written here before open() belong to the starting instance, "Tint", and a new instance
     * copies settings from it.
     */
    private val main get() = Instances.root(c)

    /** A tap as the node's own click action, so a tab bar or sheet drawn over it doesn't take it. */
    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)
    /**
     * performScrollTo fails when the node has no scrollable parent; runCatching lets the helper go
     * on with the node where it already is.
     */
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
    /**
     * The last match is pressed because a label can show more than once, such as in a title and on
     * a button. Waiting for idle lets the tap's recomposition finish.
     */
    private fun tap(text: String) { rule.onAllNodesWithText(text).onLast().press(); rule.waitForIdle() }
    /**
     * The unmerged tree finds a text even when it sits inside a clickable row whose semantics
     * merge it away.
     */
    private fun line(text: String) = rule.onNodeWithText(text, useUnmergedTree = true)
    /**
     * Waits up to 20 s for text that appears only after work off the main thread.
     */
    private fun shows(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The text-less tap targets on [node]'s line, left to right: a row's trash then its switch, an icon button. */
    private fun tapsBeside(node: SemanticsNodeInteraction): List<SemanticsNodeInteraction> {
        val y = node.shown().fetchSemanticsNode().boundsInRoot.center.y
        // Every text contains "" as a substring, so the negated matcher keeps only clickable nodes
        // with no text at all.
        val all = rule.onAllNodes(hasClickAction() and !hasText("", substring = true))
        // Nodes 300 px wide or more, such as whole clickable rows, are dropped, and the rest must
        // span the row's centre. Sorting by left edge then index puts a trash at left 600 before a
        // switch at left 700.
        return all.fetchSemanticsNodes().withIndex()
            .filter { (_, n) -> n.boundsInRoot.width < 300 && y in n.boundsInRoot.top..n.boundsInRoot.bottom }
            .sortedWith(compareBy({ it.value.boundsInRoot.left }, { it.index })).map { all[it.index] }
    }

    /** Answers the picker the app just opened with [uri], as the system would. */
    private fun pickAnswer(uri: Uri) {
        rule.waitForIdle()
        // Taking the request consumes it; receiveResult needs that same intent to route the result
        // to the launcher that asked.
        val asked = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Builds a zip in memory, one entry per name and text pair.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
    }.toByteArray()

    // Job 9: list, new (settings copied, every mod off), open, rename, picture, pick, duplicate, save as .zip, delete.
    @Test fun instances() {
        // The source's resourcePacks line names file/a.zip, but the copy made later keeps only the
        // guiScale line.
        File(main.apply { mkdirs() }, "options.txt").writeText("guiScale:2\nresourcePacks:[\"vanilla\",\"file/a.zip\"]\n")
        // With create on, the starting instance reads "1 mod on", and the new instance must get it
        // switched off.
        File(main, "horizon-mods.txt").writeText("mod.create:true\n")
        open()
        tap("Library")
        shows("1 mod on · 0 worlds")

        tap("New instance")
        rule.onNode(hasSetTextAction()).performTextReplacement("Caves")
        tap("Create")
        shows("Made Caves.")
        // load returns the instance list and the current id; a newly created instance becomes
        // current.
        val (list, cur) = Instances.load(c)
        assertEquals(listOf("Tint", "Caves"), list.map { it.name })
        val caves = list[1].id
        assertEquals(caves, cur)
        val d = Instances.dir(c, caves)
        assertEquals("guiScale:2\n", File(d, "options.txt").readText())
        assertTrue(File(d, "horizon-mods.txt").readLines().contains("mod.create:false"))
        assertFalse(File(d, "horizon-mods.txt").readText().contains(":true"))

        // the instance page's edit button sits beside its Play
        tapsBeside(rule.onAllNodesWithText("Play")[0]).last().press()
        rule.onNode(hasSetTextAction()).performTextReplacement("Deep caves")
        tap("Rename")
        rule.waitForIdle()
        assertEquals("Deep caves", Instances.load(c).first.first { it.id == caves }.name)

        // The picture tiles are the text-less clickable nodes inside a horizontally scrolling
        // parent. The first is the built-in "art1"; the last opens the photo picker.
        val tiles = rule.onAllNodes(hasClickAction() and !hasText("", substring = true) and hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)))
        tiles[0].press()
        rule.waitForIdle()
        assertEquals("art1", Instances.load(c).first.first { it.id == caves }.pic)
        val photo = Uri.parse("content://photos/1")
        // A 1600 by 1200 (4:3) photo must come back 480 by 270 (16:9). Scaling alone would give
        // 480 by 360, so the app also crops it.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(c.contentResolver).registerInputStreamSupplier(photo) { png.toByteArray().inputStream() }
        tiles.onLast().press()
        pickAnswer(photo)
        // The picture switches to "own" only once the picked image is stored, so the test polls
        // for it.
        rule.waitUntil(20_000) { Instances.load(c).first.first { it.id == caves }.pic == "own" }
        val own = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(File(d, Instances.OWN_PIC).path, own)
        assertEquals(480 to 270, own.outWidth to own.outHeight)

        tap("Duplicate")
        shows("Made Deep caves copy.")
        val copy = Instances.load(c).first.first { it.name == "Deep caves copy" }
        assertEquals("own", copy.pic)
        assertTrue(File(Instances.dir(c, copy.id), Instances.OWN_PIC).isFile)

        tapsBeside(rule.onAllNodesWithText("Play")[0]).last().press()
        val saved = ByteArrayOutputStream()
        // The app writes the copy to the stream registered for this Uri, so the zip can be read
        // back from saved.
        val to = Uri.parse("content://documents/Tint%20Deep%20caves.zip")
        shadowOf(c.contentResolver).registerOutputStream(to, saved)
        tap("Save a copy")
        pickAnswer(to)
        // Three files: the two text files and the picture, as the entry names below show.
        shows("Saved a copy (3 files).")
        val names = ZipInputStream(saved.toByteArray().inputStream()).use { z -> generateSequence { z.nextEntry?.name }.toSet() }
        assertEquals(setOf("options.txt", "horizon-mods.txt", Instances.OWN_PIC), names)

        tap("Delete")
        tap("Delete instance")
        shows("Deleted Deep caves.")
        assertFalse(d.exists())
        assertEquals(listOf("Tint", "Deep caves copy"), Instances.load(c).first.map { it.name })

        // pick from Home's instance pill
        tap("Home")
        // The first "Tint" on Home is the instance pill.
        rule.onAllNodesWithText("Tint")[0].press()
        tap("Deep caves copy")
        rule.waitForIdle()
        assertEquals(copy.id, Instances.current(c))

        // the last one stays
        tap("Library")
        rule.onNodeWithText("Tint").press()
        // Reopens the edit sheet of the instance now shown, so Delete acts on Tint.
        tapsBeside(rule.onAllNodesWithText("Play")[0]).last().press()
        tap("Delete")
        tap("Delete instance")
        shows("Deleted Tint.")
        rule.onNodeWithText("Deep caves copy").press()
        tapsBeside(rule.onAllNodesWithText("Play")[0]).last().press()
        // With one instance left, the sheet explains why and its Delete stays disabled.
        shows("The last instance can't be deleted.")
        rule.onAllNodesWithText("Delete").onLast().assertIsNotEnabled()
    }

    // Job 9: over a navigation bar, the list's end scrolls clear of the tab bar.
    @Test fun listEnd() {
        // Three extra instances give the list more rows to scroll past.
        repeat(3) { Instances.create(c, "World $it", emptyList()) }
        open()
        tap("Library")
        // A 96 px navigation bar at the bottom is dispatched to the decor view, as the system
        // would report it.
        val bar = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 96)).build()
        ViewCompat.dispatchApplyWindowInsets(act.window.decorView, bar)
        rule.waitForIdle()
        // A million-pixel ScrollBy is clamped to the end of the list.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1e6f) }
        rule.waitForIdle()
        val last = rule.onNodeWithText("Each instance has its own mods, packs, settings and worlds.").fetchSemanticsNode().boundsInRoot
        val tabBar = rule.onAllNodesWithText("Library").onLast().fetchSemanticsNode().boundsInRoot
        // The list's last line must end at or above the tab bar's top.
        assertTrue("${last.bottom} over ${tabBar.top}", last.bottom <= tabBar.top)
    }

    // Job 10: built-in mod on from its sheet, a .hmod on, off and removed, packs on and removed with what came
    // with them, a picked .zip added, a shader pack picked, render distance.
    @Test fun content() {
        val g = main.apply { mkdirs() }
        File(g, "options.txt").writeText("resourcePacks:[\"vanilla\"]\n")
        File(g, "horizon-mods").mkdirs()
        File(g, "horizon-mods/tint-lanterns.hmod").writeBytes(zip("horizon-mod.toml" to "id = \"lanterns\"\nname = \"Lanterns\"\n"))
        File(g, "resourcepacks").mkdirs()
        for (f in listOf("glow.zip", "base.zip")) File(g, "resourcepacks/$f").writeBytes(zip("pack.mcmeta" to "{}"))
        // The pack records link the two packs: Glow requires b1, and Glow Base came with glow.zip.
        // That is what makes removing Glow offer to remove Glow Base too.
        File(g, "discover.json").writeText(JSONObject()
            .put("glow.zip", JSONObject().put("mr", "g1").put("kind", "resourcepack").put("title", "Glow").put("requires", org.json.JSONArray().put("b1")))
            .put("base.zip", JSONObject().put("mr", "b1").put("kind", "resourcepack").put("title", "Glow Base").put("with", "glow.zip"))
            .toString())
        open()
        tap("Library")
        rule.onNodeWithText("Tint").press()

        tap("Create")
        shows("Version 0.5.1")
        // The last text-less target on the "Off" line is the built-in mod's switch, and pressing
        // it writes mod.create:true.
        tapsBeside(line("Off")).last().press()
        rule.waitForIdle()
        assertTrue(File(g, "horizon-mods.txt").readLines().contains("mod.create:true"))
        act.onBackPressedDispatcher.onBackPressed()

        val mods = File(g, "horizon-mods.txt")
        // On a mod row the last target is its switch and the first its trash; each toggle is
        // checked by polling the file for up to 30 s.
        tapsBeside(line("Lanterns")).last().press()
        rule.waitUntil(30_000) { "mod.lanterns:true" in mods.readLines() }
        tapsBeside(line("Lanterns")).last().press()
        rule.waitUntil(30_000) { "mod.lanterns:false" in mods.readLines() }
        tapsBeside(line("Lanterns")).first().press()
        shows("Removed Lanterns.")
        assertFalse(File(g, "horizon-mods/tint-lanterns.hmod").exists())
        assertFalse(mods.readText().contains("lanterns"))

        tap("Resource packs")
        val options = File(g, "options.txt")
        tapsBeside(line("Glow")).last().press()
        shows("Glow on from the next Play.")
        // Turning a pack on appends it after "vanilla" in the instance's options.
        assertTrue(options.readText().contains("resourcePacks:[\"vanilla\",\"file/glow.zip\"]"))
        tapsBeside(line("Glow")).first().press()
        shows("Remove Glow Base too?")
        tap("Remove it")
        shows("Removed Glow Base.")
        // Answering "Remove it" deletes both pack files, leaving the folder empty, and Glow's
        // entry leaves options.
        assertEquals(emptyList<String>(), File(g, "resourcepacks").list()!!.toList())
        assertFalse(options.readText().contains("glow"))

        val picked = Uri.parse("content://downloads/7")
        shadowOf(c.contentResolver).registerInputStreamSupplier(picked) {
            zip("pack.mcmeta" to "{}", "assets/minecraft/textures/block/stone.png" to "png").inputStream()
        }
        // The cursor answers any column with the display name, so the app sees "Cozy Pack.zip".
        // The test expects the file saved as Cozy_Pack.zip.
        shadowOf(c.contentResolver).setCursor(picked, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getString(i: Int) = "Cozy Pack.zip"
            override fun close() {}
        })
        tap("Add pack")
        pickAnswer(picked)
        shows("Added Cozy_Pack. On from the next Play.")
        assertTrue(options.readText().contains("file/Cozy_Pack.zip"))

        tap("Shaders")
        tap("Golden Hour")
        rule.waitForIdle()
        // The shader choice is stored under the key "main".
        assertEquals("golden_hour.hshader", Prefs(c).shaderOf("main"))

        // The first "Settings" node opens the settings part of the instance page.
        rule.onAllNodesWithText("Settings")[0].press()
        tap("+")
        // One press of + leaves the render distance at 9 chunks, in both the screen text and
        // Prefs.
        shows("9 chunks. Less runs smoother.")
        assertEquals(9, Prefs(c).renderOf("main"))
    }
}
