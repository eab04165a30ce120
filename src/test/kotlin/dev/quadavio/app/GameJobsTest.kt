/*
 * Drives the launcher through Robolectric and a Compose rule to check the path from a Play tap to
 * a running game and back. Each test acts through AppRun: it taps its way to a world, reads the
 * JSON request the launcher handed the game, then runs the game activity's lifecycle by hand.
 * Afterwards it returns to the launcher and checks what the screen shows and what ReportSite
 * received. StandIns is started and reset before each test and reset again after AppRun closes, so
 * each test begins from a reset StandIns.
 */
package dev.quadavio.app

import android.app.Notification
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.quadavio.stubs.ReportSite
import dev.quadavio.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPowerManager

/**
 * The qualifiers fix a 390 by 844 dp xhdpi screen, so the layout the taps land on is the same on
 * every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class GameJobsTest {
    /**
     * An empty rule launches nothing itself; AppRun gets the rule and starts the activities, and
     * the rule's finders search whatever is shown.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppRun(rule)

    @Before fun up() { StandIns.start(); StandIns.reset() }
    /**
     * AppRun is closed before StandIns is reset.
     */
    @After fun down() { app.close(); StandIns.reset() }

    // Job 17 (issue 5's done-when): a new Creative world "Castle" runs in GameActivity under the cover, is reported, and is listed back home
    @Test fun newWorld() {
        app.launch(); app.tab("Play")
        rule.onNodeWithText("New world").performClick()
        // The first text field takes the name by replacement. performTextInput inserts rather than
        // replaces, so the seed field must start empty for the request's seed to read 42.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Castle")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("42")
        rule.onNodeWithText("Creative").performClick()
        rule.onNodeWithText("Create").performClick()
        // The request must say create, use "Castle" as both folder and title, and carry creative
        // true. The seed is read with getLong and compared with 42L because a boxed Int 42 never
        // equals a Long.
        val req = app.launchJson()
        assertEquals(listOf("create", "Castle", "Castle", true, 42L),
            listOf(req["kind"], req["folder"], req["title"], req["creative"], req.getLong("seed")))
        val game = app.game()
        // The game runs under a cover first; the test waits up to 30 s for it to lift before
        // ending the game.
        rule.waitUntil(30_000) { !app.covered(game.get()) }
        // The lifecycle is run in Android's own order, pause, then stop, then destroy, as when the
        // player leaves the game.
        game.pause().stop().destroy() // the player leaves
        app.back()
        rule.onNodeWithText("Castle").assertExists()
        // "Just now" shows that the world's last-played time was set by this run.
        rule.onNodeWithText("Creative · Just now").assertExists()
        // Each report batch holds an "ev" array of arrays whose first item is the event's name, so
        // this flattens all batches into one list of names.
        val ev = ReportSite.events().flatMap { b -> b.getJSONArray("ev").let { a -> (0 until a.length()).map { a.getJSONArray(it).getString(0) } } }
        // The list itself is the failure message, so a failing run shows every event that did
        // arrive.
        assertTrue(ev.toString(), ev.containsAll(listOf("play", "start", "sp")))
        val parts = ReportSite.reports().filter { it.getString("kind") == "session" }
        // At least one session part must carry info.last set to true.
        assertTrue(parts.any { it.getJSONObject("info").optBoolean("last") })
        assertTrue(parts.any { "Made world 'Castle' in Castle, seed 42" in it.getJSONArray("log").toString() })
    }

    // Job 17 (and job 5's open): opening a world runs it and keeps HostService up until the game ends
    @Test fun openWorldHosts() {
        // The world's last play is stamped five days back (5 × 86,400,000 ms), so a later "Just
        // now" can only come from this run.
        app.world("keep", "Keep", played = System.currentTimeMillis() - 5 * 86_400_000L)
        app.launch(); app.tab("Play")
        rule.onNodeWithText("Keep").performClick()
        // More than one node reads Play here; the last one is the one that opens the world, as the
        // request checked next shows.
        rule.onAllNodesWithText("Play").onLast().performClick()
        assertEquals("open keep", app.launchJson().let { it.getString("kind") + " " + it.getString("folder") })
        val game = app.game()
        // The launcher starts HostService asynchronously, so the test waits for the start request
        // before taking it off the queue.
        rule.waitUntil(30_000) { shadowOf(app.c).peekNextStartedService() != null }
        val started = shadowOf(app.c).nextStartedService
        assertEquals(HostService::class.java.name, started.component?.className)
        // Robolectric records the start but creates no service, so the test builds HostService
        // from that intent and runs its start command itself.
        val host = Robolectric.buildService(HostService::class.java, started).create().startCommand(0, 1)
        assertEquals("Your world is open to friends",
            shadowOf(host.get()).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE))
        // The wake lock must be held while the world is hosted and released once the service is
        // destroyed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        game.pause().stop().destroy()
        app.back()
        // Leaving the game must make the launcher stop HostService.
        assertEquals(HostService::class.java.name, shadowOf(app.c).nextStoppedService?.component?.className)
        host.destroy()
        assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld)
        rule.onNodeWithText("Survival · Just now").assertExists() // the game stamped LastPlayed
    }

    // Job 17: an engine that fails to start leaves "The game didn't start: …" on the launcher, and reports it
    @Test fun startFailed() {
        val gone = app.world("gone", "Gone")
        app.launch(); app.tab("Play")
        gone.deleteRecursively() // the world goes behind the launcher's back
        rule.onNodeWithText("Gone").performClick()
        rule.onAllNodesWithText("Play").onLast().performClick()
        // app.game() runs the game activity that fails on the deleted folder; the error only
        // appears back on Home.
        app.game(); app.back(); app.tab("Home")
        // The message names the folder ("gone"), not the world's title.
        rule.onNodeWithText("The game didn't start: there's no world in gone").assertExists()
        assertTrue(ReportSite.reports().any { it.getString("kind") == "start-failed" })
    }
}
