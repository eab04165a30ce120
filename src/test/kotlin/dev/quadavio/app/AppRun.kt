package dev.quadavio.app

import android.app.Application
import android.os.Process
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.DataOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The launcher as the job tests drive it: MainActivity as Android starts it, its AppState, and the game it starts. */
internal class AppRun(private val rule: ComposeTestRule) {
    val c: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the launcher and waits out the first start's unpacking. */
    fun launch() {
        ShadowProcess.clearKilledProcesses()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        fresh(scenario)
        rule.waitUntil(60_000) { state().let { it.unpack == null && !it.checking } }
    }

    /** Ends the launcher, so its screens don't outlive the test. */
    fun close() { settle(); if (::scenario.isInitialized) scenario.close() }

    /** MainActivity's AppState. */
    fun state(): AppState {
        var s: AppState? = null
        scenario.onActivity { s = MainActivity::class.java.getDeclaredField("state").apply { isAccessible = true }.get(it) as AppState }
        return s!!
    }

    fun tab(name: String) = rule.onAllNodesWithText(name).onLast().performClick()

    /** The launch request the launcher wrote. */
    fun launchJson() = JSONObject(Paths.launchFile(c).readText())

    /** A world as the game saves it: saves/[folder]/level.dat, gzipped NBT. */
    fun world(folder: String, title: String, creative: Boolean = false, played: Long = System.currentTimeMillis()): File {
        val dir = File(Paths.saves(c), folder).apply { mkdirs() }
        DataOutputStream(GZIPOutputStream(File(dir, "level.dat").outputStream())).use {
            it.writeByte(10); it.writeUTF(""); it.writeByte(10); it.writeUTF("Data")
            it.writeByte(3); it.writeUTF("version"); it.writeInt(19133)
            it.writeByte(8); it.writeUTF("LevelName"); it.writeUTF(title)
            it.writeByte(4); it.writeUTF("LastPlayed"); it.writeLong(played)
            it.writeByte(3); it.writeUTF("GameType"); it.writeInt(if (creative) 1 else 0)
            it.writeByte(0); it.writeByte(0)
        }
        return dir
    }

    /** The game the launcher just started, run as Android would: the launcher goes behind GameActivity. */
    fun game(): ActivityController<GameActivity> {
        val i = shadowOf(c).nextStartedActivity
        assertEquals(GameActivity::class.java.name, i.component?.className)
        scenario.moveToState(Lifecycle.State.CREATED)
        return Robolectric.buildActivity(GameActivity::class.java, i).setup()
    }

    /** Waits for the game to end (GameActivity.done kills its process), then the launcher comes back. */
    fun back() {
        rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); ShadowProcess.wasKilled(Process.myPid()) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    /** Whether the loading cover is up over [game]. */
    fun covered(game: GameActivity): Boolean {
        ShadowLooper.idleMainLooper()
        return Shadow.extract<ShadowWindowManagerImpl>(game.windowManager).views.any { it.javaClass.name.endsWith("CoverView") }
    }
}
