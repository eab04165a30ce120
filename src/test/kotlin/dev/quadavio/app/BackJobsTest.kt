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

// Job 3 alone in its class (a JVM of its own): what its crash check leaves running kept later tests' Compose busy.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class BackJobsTest : LauncherJobs() {

    // Job 3: back from the game, worlds reload, the game's notice shows once, and a crashed run is reported and the files checked again.
    @Test fun backFromGame() {
        val sc = open()
        File(Paths.saves(app), "Cave").mkdirs(); File(Paths.saves(app), "Cave/level.dat").writeText("?")
        prefs.edit().putString("notice", "Your friend closed the world.").putString("startFailed", "no GPU").commit()
        sc.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Goes on with Cave.").assertExists()
        near("The game didn't start: no GPU").performClick()
        assertTrue(prefs.all.keys.none { it == "notice" || it == "startFailed" })
        // a run that started and died with no word, its log, and a damaged file
        val t = System.currentTimeMillis()
        Paths.runFile(app).writeText(JSONObject().put("at", t).put("started", t).put("kind", "sp").put("sid", "ab12cd34")
            .put("part", 0).put("sent", 0).put("build", BuildConfig.VERSION_NAME).toString())
        File(Paths.home(app), "logs").mkdirs(); File(Paths.home(app), "logs/latest.log").writeText("[10:00:00] boom\n")
        blocks.writeText("x")
        sc.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        rule.waitUntil(15_000) { blocks.length() == 34L && state.unpack == null && !state.checking }
        Report.awaitSends(10_000)
        assertTrue(reports("crash").single().getJSONArray("log").toString().contains("boom"))
        assertEquals(1, reports("files-repaired").size)
    }
}
