package dev.quadavio.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.quadavio.stubs.ReportSite
import dev.quadavio.stubs.StandIns
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf

/** What the launcher's job tests share: the stand-ins, MainActivity started as Android starts it, its AppState. */
abstract class LauncherJobs {
    @get:Rule val rule = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("tint", 0)
    lateinit var act: MainActivity
    /** One of the game's unpacked files. */
    val blocks get() = File(app.filesDir, "game/data/blocks.txt")
    /** What reached the report site, of [kind]. */
    fun reports(kind: String) = ReportSite.reports().filter { it.getString("kind") == kind }
    private val opened = mutableListOf<ActivityScenario<MainActivity>>()

    @Before fun standIns() { StandIns.start(); StandIns.reset() }
    // An activity left open keeps its Recomposer, which holds later tests' Compose from going idle.
    @After fun clear() { settle(); opened.forEach { it.close() }; StandIns.reset() }

    /** Starts MainActivity (with [link] as its data) and waits for the game's files to be in place. */
    fun open(link: String? = null): ActivityScenario<MainActivity> {
        val i = Intent(app, MainActivity::class.java)
        link?.let { i.setAction(Intent.ACTION_VIEW).data = Uri.parse(it) }
        return ActivityScenario.launch<MainActivity>(i).also { sc ->
            opened += sc
            sc.onActivity { act = it }
            fresh(sc)
            rule.waitUntil(30_000) { state.unpack == null && !state.checking }
            shadowOf(app).clearNextStartedActivities()
        }
    }

    /** The AppState MainActivity made. */
    val state: AppState get() = MainActivity::class.java.getDeclaredField("state").apply { isAccessible = true }.get(act) as AppState

    fun tab(t: Tab) = rule.onAllNodesWithText(t.name).onLast().performClick()
    fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** The tappable thing with nothing inside it (a switch, a close button) on the line of [text]. */
    fun near(text: String): SemanticsNodeInteraction {
        val y = rule.onNodeWithText(text).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val bare = SemanticsMatcher("bare tap") { it.config.contains(SemanticsActions.OnClick) && it.children.isEmpty() }
        val nodes = rule.onAllNodes(bare)
        val at = nodes.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
        return nodes[at]
    }
}

/**
 * Once the start-up work is done, composes MainActivity's screen afresh. The test rule's Recomposer takes in state that a
 * background thread writes during a first composition before it holds that composition, and drops it (the screen kept
 * "Getting the game ready" after the unpacking ended); on a device it comes to that state after the composition.
 */
fun fresh(sc: ActivityScenario<MainActivity>) {
    settle()
    sc.onActivity { (it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as AbstractComposeView).run { disposeComposition(); createComposition() } }
}

/**
 * Waits for the app's background work of a test to end (its named threads, the account check and its pools, such as the pings), then runs
 * what that work posted: state written after the test, when Robolectric empties the main looper, would stay unapplied
 * and keep the next test's Compose from going idle.
 */
internal fun settle() {
    val names = setOf("check-files", "look-for-crash", "update", "servers", "game", "report")
    fun busy(t: Thread, at: Array<StackTraceElement>) =
        t.isAlive && (t.name in names || at.any { it.methodName.startsWith("accountChanged") } ||
            t.name.startsWith("pool-") && at.none { it.methodName == "getTask" })
    val until = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < until && Thread.getAllStackTraces().any { (t, at) -> busy(t, at) }) {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50)
    }
    org.robolectric.shadows.ShadowLooper.idleMainLooper()
}
