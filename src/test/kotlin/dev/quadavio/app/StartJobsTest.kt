/*
 * Covers what happens when the launcher opens: the first unpack and repair of game files, join and
 * world links with the saved invites, bringing a running game to the front, and update offers.
 * Each test opens the screen through LauncherJobs' open, sometimes more than once. Later opens see
 * the files and prefs that earlier ones left.
 */
package dev.quadavio.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import dev.quadavio.stubs.Downloads
import dev.quadavio.stubs.GameServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class StartJobsTest : LauncherJobs() {

    // Job 1: the first start unpacks game.zip onto Home's five tabs; damaged files unpack again and say so.
    @Test fun start() {
        open().use {
            Tab.entries.forEach { assertTrue(it.name, shown(it.name)) }
            // blocks has its unpacked length after the first start.
            assertEquals(34L, blocks.length())
            assertTrue(File(app.filesDir, "game/.unpacked").isFile)
            assertNull(state.notice)
        }
        // Damaging blocks makes the next open unpack it again.
        blocks.writeText("x")
        open()
        assertEquals(34L, blocks.length())
        rule.waitUntil(30_000) { shown("so Tint put them back") }
        Report.awaitSends(10_000)
        // The repair sends one report naming the damaged file.
        assertTrue(reports("files-repaired").single().getJSONObject("info").getString("why").contains("data/blocks.txt"))
    }

    // Job 2: ?join= opens Play › Servers with the server's sheet, pinged; ?world= opens Play › Friends; invites kept three days, six at most.
    @Test fun links() {
        val now = System.currentTimeMillis()
        // One world invite four days old, which is past the three-day limit.
        val kept = JSONArray().put(JSONObject().put("world", "oldcode1").put("server", "").put("at", now - 4 * 86_400_000L))
        // Six server invites made one to six minutes ago.
        for (n in 1..6) kept.put(JSONObject().put("world", "").put("server", "s$n.example").put("at", now - n * 60_000L))
        prefs.edit().putString("invites", kept.toString()).commit()
        GameServer("Stand-in", 7, 20).use { gs ->
            val at = "127.0.0.1:${gs.port}"
            open("https://launcher.example/play/?join=$at&ref=invite").use {
                rule.waitUntil(30_000) { shown("7 playing") }
                assertEquals(Tab.Play to 1, state.tab to state.playSeg)
                // A server opened from a link uses its address as its name.
                assertEquals(Sheet.ServerInfo(Server(at, at, "", emptyList())), state.sheet)
            }
            open("https://launcher.example/play/?world=AB12-cd34")
            rule.onNodeWithText("Code AB12CD34").assertExists()
            assertEquals(Tab.Play to 2, state.tab to state.playSeg)
            val saved = JSONArray(prefs.getString("invites", null))
            // Newest first, six at most: the world code, the join address, then s1 to s4. s5, s6
            // and the stale world invite are dropped.
            assertEquals(listOf("ab12cd34", "", "", "", "", ""), (0 until 6).map { saved.getJSONObject(it).getString("world") })
            assertEquals(listOf("", at, "s1.example", "s2.example", "s3.example", "s4.example"),
                (0 until saved.length()).map { saved.getJSONObject(it).getString("server") })
        }
    }

    // Job 3: a game still running is brought back to the front instead.
    @Test fun gameStillRunning() {
        val sc = open()
        // A run that started and has no end, so the game may still be alive.
        Paths.runFile(app).writeText(JSONObject().put("at", 1).put("started", 1).put("sid", "ab12cd34").toString())
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The "<package>:game" process stands for the running game.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${app.packageName}:game", 2, null)))
        sc.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(GameActivity::class.java.name, i.component?.className)
        // The game's activity is brought forward rather than started afresh.
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
    }

    // Job 4: a newer build is offered, Get opens it in the browser, Not now hides that version; none when a store installed the app.
    @Test fun updates() {
        // 3 shl 20 is 3,145,728 bytes, shown as "3 MB".
        val url = Downloads.publish("0.3.0", 16, "tint-0.3.0.apk", ByteArray(3 shl 20))
        open().use {
            rule.waitUntil(30_000) { shown("Tint 0.3.0 is out") }
            rule.onNodeWithText("3 MB").assertExists()
            rule.onNodeWithText("Get").performClick()
            shadowOf(app).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to url, it.action to it.dataString) }
            rule.onNodeWithText("Not now").performClick()
            assertTrue(!shown("is out"))
        }
        // After Not now, the same version stays hidden on later opens.
        open().use { checked(); assertTrue(!shown("is out")) }
        Downloads.publish("0.3.1", 17, "tint-0.3.1.apk", ByteArray(1))
        // Marks the app as installed from the Play Store, so the newer 0.3.1 is not offered.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        open(); checked()
        assertTrue(!shown("is out"))
    }

    /** Waits for the update check AppState started. */
    private fun checked() {
        // The check runs on a thread named "update"; waiting for it to end means no offer can
        // still appear.
        rule.waitUntil(30_000) { Thread.getAllStackTraces().keys.none { it.name == "update" && it.isAlive } }
        rule.waitForIdle()
    }
}
