package dev.quadavio.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import dev.quadavio.stubs.ReportSite
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class ReportJobsTest : LauncherJobs() {
    /**
     * Each sent batch holds an "ev" array of events whose first element is the event name; this
     * lists all names in send order.
     */
    private fun events() = ReportSite.events().flatMap { b -> b.getJSONArray("ev").let { a -> (0 until a.length()).map { a.getJSONArray(it).getString(0) } } }
    /**
     * The test compares totals of report parts and event batches only.
     */
    private fun sent() = ReportSite.reports().size + ReportSite.events().size

    /** Touch editor from Settings, run as GameActivity until its log is up, sent to the background and closed. */
    private fun play() {
        rule.onNodeWithText("Touch editor").performScrollTo().performClick()
        // The activity is built from the Intent the tap started, so it gets the launch it would
        // have on a device.
        val game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val log = File(Paths.home(app), "logs/latest.log")
        rule.waitUntil(30_000) { log.isFile && log.readText().contains("editor up") }
        game.pause().stop().destroy()
        // Sends are only awaited once the game has left, so the session's last part is queued
        // first.
        rule.waitUntil(30_000) { !Report.inGame }
        Report.awaitSends(10_000)
    }

    // Job 18: with reports on, events and the session's log parts reach the report site; with reports off nothing is sent.
    @Test fun reports() {
        val sc = open()
        tab(Tab.Settings)
        play()
        assertTrue(events().toString(), events().containsAll(listOf("visit", "play", "start")))
        val parts = reports("session")
        assertTrue(parts.first().getJSONArray("log").toString().contains("Touch controls editor up"))
        assertTrue(parts.last().getJSONObject("info").optBoolean("last"))
        // This tap turns reports off.
        near("Reports").performClick()
        val before = sent()
        play()
        // nor a crash, nor files put back
        Paths.runFile(app).writeText(JSONObject().put("at", 1).put("started", 1).put("build", BuildConfig.VERSION_NAME).toString())
        blocks.writeText("x")
        // Going to CREATED and back to RESUMED makes the screen run its start checks again.
        sc.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // Waits until the damaged file is back at its unpacked length and no unpack or check is
        // still running.
        rule.waitUntil(15_000) { blocks.length() == 34L && state.unpack == null && !state.checking }
        Report.awaitSends(10_000)
        assertEquals(before, sent())
    }
}
