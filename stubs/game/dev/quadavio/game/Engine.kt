/*
 * Stand-in for the game's native engine, a host this project doesn't build. It does the engine's
 * part plainly from the launch request so the launcher's own code runs all the way: it writes its
 * log to the instance's .tint/logs/latest.log, makes a new world's level.dat or stamps an opened
 * world's LastPlayed, connects to a server or to the relay tunnel's port and sends a few bytes,
 * opens an opened world to friends, and tells its host activity through [Engine.Events].
 */
package dev.quadavio.game

import java.io.DataOutputStream
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread
import org.json.JSONObject

/** The engine as its host drives it: [run] plays one launch request until the game ends. */
class Engine(private val events: Events) {

    /** What the game tells the activity that hosts it. */
    interface Events {
        /** The world (or the touch controls screen) is up. */
        fun loaded()
        /** Friends can join this world now ([open]), or no longer. */
        fun friends(open: Boolean)
        /** The heartbeat, every 30 seconds of play: the game has been up [seconds]. */
        fun alive(seconds: Int)
        /** The game ended. */
        fun ended()
        /** The game couldn't start, and [why]. */
        fun failed(why: String)
    }

    private val over = CountDownLatch(1)
    @Volatile private var socket: Socket? = null
    private var log: FileWriter? = null

    /** The player leaves: the game ends. Safe from any thread, before or during [run]. */
    fun stop() { over.countDown(); runCatching { socket?.close() } }

    /**
     * Plays [req] (launch.json: kind, folder, title, seed, creative, address, code, name, fps,
     * dir, env; plus port and mods for a friend's world) in the game dir [root]/dir, blocking
     * until the game ends.
     */
    fun run(root: File, req: JSONObject) {
        val dir = File(root, req.optString("dir"))
        val kind = req.optString("kind")
        val failed = runCatching {
            log = FileWriter(File(dir, ".tint/logs/latest.log").apply { parentFile!!.mkdirs() })
            log("Engine stand-in starting: kind '$kind', player '${req.optString("name")}', frame cap ${req.optInt("fps")}")
            req.optJSONObject("env")?.optString("TINT_SESSION")?.let { log("Session $it") }
            when (kind) {
                "create" -> {
                    val world = File(dir, "saves/${req.getString("folder")}").apply { mkdirs() }
                    level(File(world, "level.dat"), req.optString("title"), req.optBoolean("creative"))
                    log("Made world '${req.optString("title")}' in ${world.name}, seed ${req.opt("seed") ?: "random"}")
                }
                "open" -> {
                    val f = File(dir, "saves/${req.getString("folder")}/level.dat")
                    if (!f.isFile) throw IOException("there's no world in ${req.getString("folder")}")
                    played(f)
                    log("Opened world ${req.getString("folder")}")
                }
                "join" -> {
                    val a = req.getString("address")
                    val port = a.substringAfterLast(':', "").toIntOrNull()
                    connect(if (port == null) a else a.substringBeforeLast(':'), port ?: 25565, req.optString("name"))
                }
                "room" -> {
                    log("Host's mods: ${req.optString("mods")}")
                    connect("127.0.0.1", req.getInt("port"), req.optString("name"))
                }
                else -> log("Touch controls ${if (kind == "") "editor" else "settings"} up")
            }
        }.exceptionOrNull()
        if (failed != null) {
            log("Couldn't start: $failed"); runCatching { log?.close() }
            return events.failed(failed.message ?: failed.toString())
        }
        // a server's or friend's world loads once the other side answers
        if (socket == null) events.loaded()
        if (kind == "open") { log("World open to friends"); events.friends(true) }
        val t0 = System.currentTimeMillis()
        var beat = 0
        while (!over.await(1, TimeUnit.SECONDS)) {
            val s = ((System.currentTimeMillis() - t0) / 1000).toInt() / 30 * 30
            if (s > beat) { beat = s; events.alive(s) }
        }
        if (kind == "open") { log("World closed to friends"); events.friends(false) }
        runCatching { socket?.close() }
        log("Game ended after ${(System.currentTimeMillis() - t0) / 1000} s")
        synchronized(this) { runCatching { log?.close() }; log = null }
        events.ended()
    }

    @Synchronized private fun log(s: String) {
        runCatching { log?.apply { write("[${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())}] $s\n"); flush() } }
    }

    /** Connects, sends a hello; the first bytes back load the world, and the game ends when the other side goes. */
    private fun connect(host: String, port: Int, name: String) {
        val s = Socket()
        runCatching { s.connect(InetSocketAddress(host, port), 10_000) }
            .onFailure { s.close(); throw IOException("couldn't connect to $host:$port (${it.message})") }
        socket = s
        s.getOutputStream().apply { write("hello $name\n".toByteArray()); flush() }
        log("Connected to $host:$port")
        thread(name = "game net", isDaemon = true) {
            val buf = ByteArray(4096)
            var first = true
            runCatching {
                while (s.getInputStream().read(buf) >= 0) if (first) { first = false; log("World received"); events.loaded() }
            }
            log("Disconnected"); stop()
        }
    }

    /** A new world's level.dat: gzipped NBT, a root compound holding Data with LevelName, LastPlayed and GameType. */
    private fun level(f: File, title: String, creative: Boolean) =
        DataOutputStream(GZIPOutputStream(f.outputStream())).use { d ->
            d.writeByte(10); d.writeUTF("")
            d.writeByte(10); d.writeUTF("Data")
            d.writeByte(8); d.writeUTF("LevelName"); d.writeUTF(title)
            d.writeByte(4); d.writeUTF("LastPlayed"); d.writeLong(System.currentTimeMillis())
            d.writeByte(3); d.writeUTF("GameType"); d.writeInt(if (creative) 1 else 0)
            d.writeByte(0); d.writeByte(0)
        }

    /** Stamps an opened world's LastPlayed (a long tag) with now, in place. */
    private fun played(f: File) {
        val b = GZIPInputStream(f.inputStream()).use { it.readBytes() }
        val tag = byteArrayOf(4, 0, 10) + "LastPlayed".toByteArray()
        val at = (0..b.size - tag.size - 8).firstOrNull { i -> tag.indices.all { b[i + it] == tag[it] } } ?: return
        ByteBuffer.wrap(b, at + tag.size, 8).putLong(System.currentTimeMillis())
        GZIPOutputStream(f.outputStream()).use { it.write(b) }
    }
}
