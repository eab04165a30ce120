/*
 * Walks the Settings tab with the shared LauncherJobs helpers. It sets the frame rate, the tap
 * action, both sliders and the reports switch, then opens the notices and rules pages. It then
 * starts the touch editor and touch settings. launched checks that each start opened GameActivity
 * and wrote the expected kind to the launch file.
 */
package dev.quadavio.app

import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w390dp-h844dp-xhdpi")
class SettingsJobsTest : LauncherJobs() {
    private fun launched(kind: String): JSONObject {
        assertEquals(GameActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        return JSONObject(Paths.launchFile(app).readText()).also { assertEquals(kind, it.getString("kind")) }
    }

    /** Taps the start of the slider under [label]. */
    private fun lowest(label: String) {
        // performScrollTo brings the label on screen before its bounds are read.
        val r = rule.onNodeWithText(label).performScrollTo().fetchSemanticsNode().boundsInRoot
        // The tap lands 1 px in from the label's left edge and 24 dp below it, where the slider's
        // start is expected.
        rule.onRoot().performTouchInput { click(Offset(r.left + 1, r.bottom + 24 * density)) }
    }

    // Job 16: frame rate, tap action, button size and opacity, reports, notices, rules page, touch editor and touch settings.
    @Test fun gameSettings() {
        open()
        tab(Tab.Settings)
        rule.onNodeWithText("30").performClick()
        near("Tap action").performClick()
        lowest("Button size"); lowest("Button opacity")
        // At their lowest the sliders read 50% and 10%.
        rule.onNodeWithText("50%").assertExists(); rule.onNodeWithText("10%").assertExists()
        near("Reports").performClick()
        assertFalse(prefs.getBoolean("reports", true))
        // to the foot of the page, so the tab bar doesn't cover what is tapped next
        rule.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5000f) }
        rule.onNodeWithText("Notices").performClick()
        rule.onNodeWithText("Notices for the software", substring = true).assertExists()
        // The back press leaves the notices page before the next tap.
        act.onBackPressedDispatcher.onBackPressed(); rule.waitForIdle()
        rule.onNodeWithText("Rules").performClick()
        shadowOf(app).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW to "https://launcher.example/rules/", it.action to it.dataString) }
        rule.onNodeWithText("Touch editor").performClick()
        // The touch editor writes an empty kind, and the frame rate 30 chosen above.
        assertEquals(30, launched("").getInt("fps"))
        val touch = File(Paths.gameDir(app), "ios-settings.txt").readLines()
        // Some key in ios-settings.txt is now false, set by the tap-action toggle.
        assertTrue(touch.toString(), touch.containsAll(listOf("buttonSize:50", "buttonOpacity:10")) && touch.any { it.endsWith(":false") })
        rule.onNodeWithText("Touch settings").performClick()
        launched("touch_settings")
    }
}
