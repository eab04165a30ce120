package dev.quadavio.app

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.quadavio.stubs.GameServer
import dev.quadavio.stubs.NameServer
import dev.quadavio.stubs.Relay
import dev.quadavio.stubs.ServerList
import dev.quadavio.stubs.StandIns
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class PlayJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * close in down is called after each test.
     */
    private val app = AppRun(rule)

    @Before fun up() { StandIns.start(); StandIns.reset() }
    @After fun down() { app.close(); StandIns.reset() }

    // Job 5: the instance's worlds with level.dat title, tint-title.txt and cover art; rename and delete through the sheets
    @Test fun worlds() {
        // Played three hours ago, so it reads "3 h ago".
        app.world("keep", "Keep", played = System.currentTimeMillis() - 3 * 3_600_000)
        val farm = app.world("farm", "Farm", creative = true)
        File(farm, "tint-title.txt").writeText("Old Farm")
        File(farm, "tint-cover.png").outputStream().use {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        app.launch(); app.tab("Play")
        // The Farm world, shown with its tint-title.txt name, is labelled just played; the
        // expected order puts it before Keep.
        rule.onNodeWithText("Creative · Just now").assertExists()
        rule.onNodeWithText("Survival · 3 h ago").assertExists()
        val s = app.state()
        assertEquals(listOf("Old Farm", "Keep"), s.worlds.map { it.title })
        // Only Farm has a tint-cover.png, so only it has a cover.
        assertNotNull(s.cover(s.worlds[0])); assertNull(s.cover(s.worlds[1]))

        rule.onNodeWithText("Keep").performClick()
        rule.onNodeWithText("Rename").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Fort")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("Fort").assertExists()
        // A rename is stored in the world's tint-title.txt, not in level.dat.
        assertEquals("Fort", File(Paths.saves(app.c), "keep/tint-title.txt").readText())

        rule.onNodeWithText("Old Farm").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Delete world").performClick()
        rule.onNodeWithText("Old Farm").assertDoesNotExist()
        assertFalse(farm.exists())
    }

    // Job 6: a start (here Settings' Touch settings) applies the instance's settings files, writes launch.json, starts the game
    @Test fun play() {
        val dir = Paths.gameDir(app.c)
        File(dir, "options.txt").writeText("renderDistance:8\nresourcePacks:[\"vanilla\"]\n")
        // Queued pack change that the start must apply.
        File(dir, "tint-packs-pending.json").writeText("""{"stone.zip":true}""")
        File(dir, "horizon-mods.txt").writeText("mod.minimap:true\nmod.zoom:true\nfov:90\n")
        // These Prefs values are expected to override what the files hold, e.g. renderDistance 8
        // in options.txt becomes 5.
        Prefs(app.c).apply { renderDistance = 5; shader = "golden_hour.hshader"; buttonSize = 80; buttonOpacity = 60 }
        app.launch(); app.tab("Settings")
        rule.onNodeWithText("Notices").performScrollTo() // the buttons clear the tab bar
        rule.onNodeWithText("Touch settings").performClick()
        assertEquals("touch_settings", app.launchJson().getString("kind"))
        assertEquals(GameActivity::class.java.name, shadowOf(app.c).nextStartedActivity.component?.className)
        val opts = File(dir, "options.txt").readLines()
        // The queued stone.zip is appended after vanilla.
        assertTrue(opts.toString(), "renderDistance:5" in opts && "resourcePacks:[\"vanilla\",\"file/stone.zip\"]" in opts)
        assertFalse(File(dir, "tint-packs-pending.json").exists())
        // The graphics file is rewritten to hold only the picked shader.
        assertEquals(listOf("pickedShaderPack:golden_hour.hshader"), File(dir, "horizon-graphics.txt").readLines())
        val touch = File(dir, "ios-settings.txt").readLines()
        assertTrue(touch.toString(), listOf("buttonSize:80", "buttonOpacity:60", "safeArea:true").all { it in touch })
        val mods = File(dir, "horizon-mods.txt").readLines()
        // fov:90 and mod.minimap:true pass through. mod.zoom, true in the file, is expected false
        // afterwards, and mod.create is added as false.
        assertTrue(mods.toString(), listOf("fov:90", "mod.minimap:true", "mod.create:false", "mod.zoom:false").all { it in mods })
        // The clear_skies pack is expected in shaderpacks though another shader was picked.
        assertTrue(File(dir, "shaderpacks/clear_skies.hshader").isFile)
    }

    // Job 7: own servers first, then the fetched list, each pinged (SRV for a named host); the server sheet; add and remove own
    @Test fun servers() = GameServer("A §ltest§r server", 3, 20).use { mine ->
        GameServer("Named", 7, 50).use { named ->
            NameServer().use { dns ->
                dns.srv("_minecraft._tcp.play.example", "127.0.0.1", named.port)
                ServerList.add("Named", "play.example")
                app.launch(); app.tab("Play")
                rule.onNodeWithText("Servers").performClick()
                rule.waitUntil(20_000) { app.state().status["play.example"] is ServerStatus.Online }
                rule.onNodeWithText("7 of 50 playing").assertExists()
                // The handshake carries the host as typed and the default port 25565, not the SRV
                // target's port.
                assertEquals("play.example" to 25565, named.handshakes.first())

                rule.onNodeWithText("Add server").performClick()
                rule.onAllNodes(hasSetTextAction())[0].performTextInput("Mine")
                // Port 99999 is over 65535, so the address is refused.
                rule.onAllNodes(hasSetTextAction())[1].performTextInput("127.0.0.1:99999")
                rule.onNodeWithText("Add").performClick()
                rule.onNodeWithText("That isn't a server address.").assertExists()
                rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("127.0.0.1:${mine.port}")
                rule.onNodeWithText("Add").performClick()
                // Own servers come before the fetched list.
                assertEquals(listOf("Mine", "Named"), app.state().servers.map { it.name })
                rule.waitUntil(20_000) { app.state().status["127.0.0.1:${mine.port}"] is ServerStatus.Online }

                rule.onNodeWithText("Mine").performClick()
                rule.onNodeWithText("3 playing").assertExists()
                // The § formatting codes are removed from the MOTD.
                rule.onNodeWithText("A test server").assertExists()
                rule.onNodeWithText("Invite friends").performClick()
                // The share goes through a chooser, so the link text sits in the inner Intent
                // under EXTRA_INTENT.
                val shared = shadowOf(app.c).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                assertEquals("https://launcher.example/play/?join=127.0.0.1:${mine.port}&ref=invite", shared?.getStringExtra(Intent.EXTRA_TEXT))
                rule.onNodeWithText("Remove").performClick()
                assertEquals(listOf("Named"), app.state().servers.map { it.name })
                // Only own servers are kept in tint-servers.json; the fetched Named entry never
                // is.
                assertEquals("[]", File(Paths.root(app.c), "tint-servers.json").readText())

                rule.onNodeWithText("Named").performClick()
                rule.onNodeWithText("Join").performClick()
                assertEquals("join play.example", app.launchJson().let { it.getString("kind") + " " + it.getString("address") })
            }
        }
    }

    // Job 8 (and 17's tunnel): a friend's world by code through the relay; the game's bytes reach the host and back
    @Test fun friends() {
        val host = Relay.host("ab12cd34", listOf("minimap"))
        Prefs(app.c).name = "Alex"
        app.launch(); app.tab("Play")
        rule.onNodeWithText("Friends").performClick()
        // The link's world parameter yields the code ab12cd34 that the relay host was opened with.
        rule.onNode(hasSetTextAction()).performTextInput("https://launcher.example/play/?world=AB12-CD34")
        rule.onNodeWithText("Find world").performClick()
        rule.onNodeWithText("You join as Alex.").assertExists()
        rule.onNodeWithText("Join").performClick()
        val game = app.game()
        assertTrue(app.covered(game.get())) // up until the world arrives
        // The game's first bytes through the relay reach the host as "hello Alex\n".
        assertEquals("hello Alex\n", host.received.poll(20, TimeUnit.SECONDS)?.let { String(it) })
        host.send("chunk 0".toByteArray())
        rule.waitUntil(30_000) { !app.covered(game.get()) }
        // Mods named by the host are written into the game log.
        assertTrue(File(Paths.home(app.c), "logs/latest.log").readText().contains("Host's mods: minimap"))
        host.close("The host left.")
        app.back(); app.tab("Home")
        // The host's closing message is shown on Home.
        rule.onNodeWithText("The host left.").assertExists()
    }
}
