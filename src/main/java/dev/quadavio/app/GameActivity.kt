package dev.quadavio.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import dev.quadavio.game.Engine
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The app's bridge to the game, in the ":game" process: runs the engine from launch.json under the
 * [LoadingCover] until its world is loaded, reports the run, carries a friend's world over a
 * [Room.Tunnel] and keeps [HostService] up while friends can join. What the game leaves for the
 * launcher goes in the "tint" preferences as `notice` or `startFailed`.
 */
class GameActivity : Activity(), Engine.Events {
    private val cover = LoadingCover(this)
    private val engine = Engine(this)
    @Volatile private var tunnel: Room.Tunnel? = null
    @Volatile private var world = false // a world launch, not the touch controls screens
    @Volatile private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Report.inGame = true
        cover.show()
        Report.gameStarted(this)
        thread(name = "game") {
            val req = runCatching { JSONObject(Paths.launchFile(this).readText()) }
                .getOrElse { return@thread failed("its launch file couldn't be read") }
            val kind = req.optString("kind")
            world = kind in setOf("open", "create", "join", "room")
            if (kind == "room") {
                // the host's mods and the tunnel's local port, which the game connects to
                val code = req.optString("code")
                val mods = Room.hostMods(code)
                val t = runCatching { Room.Tunnel(code) }.getOrElse { return@thread failed("Couldn't reach your friend's world.") }
                tunnel = t
                req.put("mods", mods ?: "").put("port", t.port)
            }
            engine.run(Paths.root(this), req)
        }
    }

    override fun onStart() { super.onStart(); Report.background(this, false) }
    override fun onStop() { super.onStop(); Report.background(this, true) }
    override fun onDestroy() { cover.hide(); engine.stop(); super.onDestroy() }

    override fun loaded() {
        loaded = true
        runOnUiThread { cover.hide() }
        if (world) Report.inWorld(this)
    }

    override fun friends(open: Boolean) {
        val host = Intent(this, HostService::class.java)
        if (open) startForegroundService(host) else stopService(host)
    }

    override fun alive(seconds: Int) {
        Report.tick(this)
        // the minute and ten-minute marks are Report's heartbeats
        if (seconds == 60 || seconds == 600) Report.alive(this, seconds)
    }

    override fun ended() {
        val why = tunnel?.reason
        tunnel?.close()
        // a friend's world that went away: a start failure before it loaded, a notice after
        if (why != null && !loaded) return failed(why)
        if (why != null) getSharedPreferences("tint", MODE_PRIVATE).edit().putString("notice", why).commit()
        Report.ended(this)
        Report.finish(this)
        done()
    }

    override fun failed(why: String) {
        val reason = tunnel?.reason ?: why
        tunnel?.close()
        getSharedPreferences("tint", MODE_PRIVATE).edit().putString("startFailed", reason).commit()
        Report.startFailed(this, reason)
        done()
    }

    /** Lets the reports go out, then leaves: the ":game" process ends with its game. */
    private fun done() {
        Report.inGame = false
        Report.awaitSends(5_000)
        runOnUiThread { cover.hide(); finish(); Process.killProcess(Process.myPid()) }
    }
}
