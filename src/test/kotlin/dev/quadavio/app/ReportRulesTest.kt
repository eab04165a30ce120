/*
 * Drives Report's run file directly, with no UI. gameStarted opens a run. alive, tick, background,
 * ended and finish cut log parts from latest.log from the saved "sent" offset. lookForCrash
 * decides whether a run that did not end cleanly gets a crash message.
 */
package dev.quadavio.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Session log parts cut from latest.log, and settling a run that died. */
@RunWith(RobolectricTestRunner::class)
class ReportRulesTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    /**
     * The getter makes sure the logs folder exists on every use.
     */
    private val log get() = File(Paths.home(c), "logs/latest.log").apply { parentFile!!.mkdirs() }
    private fun run() = JSONObject(Paths.runFile(c).readText())

    @Test fun partsTakeWholeLinesFromTheLastOffset() {
        Report.gameStarted(c)
        log.writeText("Horizon renderer: none\nHorizon renderer: Mali (IntegratedGpu)\nthr")
        Report.alive(c, 60)
        // The two whole lines are 23 and 39 bytes, so 62 are sent; the unfinished "thr" waits.
        assertEquals(62L, run().getLong("sent"))
        assertEquals(1, run().getInt("part"))
        log.appendText("ee\nHorizon renderer: llvmpipe (Cpu)\n")
        Report.background(c, true)
        assertEquals(log.length(), run().getLong("sent"))
        // The recorded gpu is the Mali line, not the earlier "none" nor the later llvmpipe one.
        assertEquals("Mali (IntegratedGpu)", run().getString("gpu"))
        log.writeText("x\n") // a new, shorter log starts over
        Report.background(c, true)
        // A log shorter than the offset is read again from its start: "x\n" is 2 bytes.
        assertEquals(2L, run().getLong("sent"))
        log.appendText("tail")
        Report.ended(c); Report.finish(c)
        // When the run ends, the unfinished "tail" is sent too: 2 + 4 = 6 bytes.
        assertEquals(6L, run().getLong("sent"))
        assertTrue(run().getBoolean("final"))
        log.appendText("more\n"); Report.finish(c)
        // Once the run is final, nothing more is sent.
        assertEquals(6L, run().getLong("sent"))
    }

    @Test fun aPartReadsAtMostFourMiB() {
        Report.gameStarted(c)
        val line = "x".repeat(9_999) + "\n"
        log.writeText(line.repeat(500))
        Report.alive(c, 60)
        // Each line is 10,000 bytes. 419 lines are 4,190,000 bytes, which fit in 4 MiB
        // (4,194,304), and 420 would not.
        assertEquals(419 * 10_000L, run().getLong("sent"))
        Report.background(c, true)
        // The background call sends the remaining 810,000 bytes, reaching the full 5,000,000.
        assertEquals(5_000_000L, run().getLong("sent"))
    }

    @Test fun tickCutsAPartAtTwoHundredFiftyWholeLines() {
        Report.gameStarted(c)
        log.writeText("l\n".repeat(249) + "partial")
        Report.tick(c); Report.alive(c, 600)
        // 249 whole lines are not enough for tick, and this alive call cuts nothing either.
        assertEquals(0L, run().getLong("sent"))
        log.appendText("\n")
        Report.tick(c)
        // The newline makes 250 whole lines: 498 + 8 = 506 bytes, the whole file.
        assertEquals(log.length(), run().getLong("sent"))
    }

    @Test fun crashIsSettledOnceAndOnlyForAnUncleanRun() {
        Prefs(c).reports = false
        Paths.runFile(c).writeText(JSONObject().put("at", 1).toString())
        assertNull(Report.lookForCrash(c)) // never started
        Report.gameStarted(c)
        assertEquals("The game stopped.", Report.lookForCrash(c))
        // The crash is marked reported, so the next look finds nothing.
        assertTrue(run().getBoolean("reported"))
        assertNull(Report.lookForCrash(c))
        Report.gameStarted(c); Report.ended(c)
        assertNull(Report.lookForCrash(c))
        Report.gameStarted(c); Report.background(c, true)
        assertNull(Report.lookForCrash(c))
        // A run from another build is not treated as a crash.
        Report.gameStarted(c); Paths.runFile(c).writeText(run().put("build", "0.0.1").toString())
        assertNull(Report.lookForCrash(c))
        Report.gameStarted(c); Report.startFailed(c, "no GPU")
        assertNull(Report.lookForCrash(c))
        // A failed start is settled without a crash and without a reported mark.
        assertFalse(run().has("reported"))
        Prefs(c).reports = true
        log.writeText("last words\n")
        Report.gameStarted(c); Report.ended(c)
        assertNull(Report.lookForCrash(c))
        Report.gameStarted(c)
        // With reports on and a log to send, the message says the log was sent.
        assertEquals("The game stopped. Its log went to Tint so it can be fixed.", Report.lookForCrash(c))
    }
}
