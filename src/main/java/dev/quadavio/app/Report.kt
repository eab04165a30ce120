package dev.quadavio.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports plays and crashes to the site. Fail-open: a dark server
 * must not slow the game.
 *
 * Logs leave in bounded slices (a part per 250 new lines, or every 10
 * minutes), each with a UA and page, so a long session still arrives
 * when the game gets killed.
 */
object Report {
  const val SITE = "https://reports.example"
  const val PAGE = "/app/android" // built-in report page

  private fun page(c: Context): String {
    // A page stored in report-page.txt overrides the built-in one, as
    // long as it is an /app/ page; anything else falls back.
    val published = runCatching { File(c.filesDir, "report-page.txt").readText().trim() }.getOrNull()
    // A stored page outside /app/ is ignored and the built-in page is used.
    return published?.takeIf { it.startsWith("/app/") } ?: PAGE
  }
  private val sending = AtomicInteger(0)
  private val lock = Any()
  @Volatile var inGame = false
  @Volatile private var lastPartAt = 0L

  /** POST a payload off-thread, retrying after 5 s on a failure or a
   *  5xx, up to [tries] attempts. Fail-open. [sending] counts in-flight
   *  posts for awaitSends. */
  private fun post(path: String, body: JSONObject, tries: Int = 2) {
    // Counted before the thread starts, so an awaitSends that follows at once already sees this
    // post.
    sending.incrementAndGet()
    thread(name = "report") {
      try {
      var left = tries
      while (left-- > 0) {
        val ok = runCatching {
          val conn = (URL("$SITE$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 8_000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", ua())
          }
          conn.outputStream.use { it.write(body.toString().toByteArray()) }
          val code = conn.responseCode
          conn.disconnect()
          code < 500
        }.getOrDefault(false)
        // `left--` tests before decrementing, so exactly [tries] attempts are made. Any code below
        // 500, 4xx included, counts as done and is not retried.
        if (ok || left == 0) return@thread
        Thread.sleep(5_000)
      }
      } finally { sending.decrementAndGet() }
    }
  }

  /** Wait up to [ms] for in-flight posts. */
  fun awaitSends(ms: Long) {
    val deadline = System.currentTimeMillis() + ms
    // Polls every 50 ms and returns as soon as no post is in flight.
    while (sending.get() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
  }

  fun ua(): String =
    "Tint Android ${BuildConfig.VERSION_NAME} (${Build.MANUFACTURER} ${Build.MODEL}; Android ${Build.VERSION.RELEASE}; ${Build.SUPPORTED_ABIS.firstOrNull()})"

  private fun returning(p: Prefs): Pair<String, Boolean> {
    val now = System.currentTimeMillis()
    // Whole days since the epoch in UTC. d1 is true on the first visit of each such day.
    val day = now / 86_400_000
    if (p.firstSeen == 0L) p.firstSeen = now
    val d1 = p.lastSeenDay != day
    val span = (now - p.firstSeen) / 86_400_000
    val bucket = when {
      // "new" only for a user with no previous visit day on record and less than a day since first
      // seen.
      span < 1 && p.lastSeenDay == 0L -> "new"
      span < 1 -> "0d"; span <= 7 -> "1-7d"; span <= 30 -> "8-30d"; else -> "30+d"
    }
    p.lastSeenDay = day
    return bucket to d1
  }

  /** Send a telemetry batch. A "visit" event also carries the
   *  returning-user bucket. */
  fun ev(c: Context, vararg events: List<String>) {
    val p = Prefs(c)
    if (!p.reports) return // reporting off: send nothing
    val (bucket, d1) = if (events.any { it[0] == "visit" }) returning(p) else "" to false
    post("/api/ev", JSONObject()
      .put("plat", "Android").put("src", "app").put("land", 0)
      .put("ret", bucket).put("d1", if (d1) 1 else 0)
      .put("app", 1).put("page", page(c))
      .put("ev", JSONArray().apply { events.forEach { put(JSONArray(it)) } }))
  }

  // ---- session record: run.json holds the state of one run ------------

  /** Record a new launch before the game opens. A run the previous
   *  launch left unreported is settled first, then the new one is
   *  written. Returns the session id. */
  fun beginRun(c: Context, p: Prefs, what: Launch): String = synchronized(lock) {
    // Settle the old run before this launch overwrites it.
    if (!gameRunning(c)) runCatching { lookForCrashLocked(c) }
    val (kind, server) = when (what) {
      is Launch.Join -> "mp" to what.address
      is Launch.Room -> "friend" to ""
      is Launch.Open, is Launch.Create -> "sp" to ""
      else -> "menu" to ""
    }
    // 8 base36 chars identify the session across its parts.
    val sid = (Math.random() * Long.MAX_VALUE).toLong().toString(36).take(8)
    val run = JSONObject()
      .put("at", System.currentTimeMillis()).put("kind", kind).put("server", server)
      .put("shader", p.shader)
      .put("mods", JSONArray(Mods.on(c).toList()))
      .put("rd", p.renderDistance).put("fps", p.fps).put("sid", sid)
      .put("part", 0).put("sent", 0L).put("build", BuildConfig.VERSION_NAME)
    // A fresh record replaces the whole previous run, including its offsets and flags.
    Paths.runFile(c).writeText(run.toString())
    // ev sends only when reporting is on
    ev(c, listOf(if (kind == "mp" || kind == "friend") "join" else "play"))
    sid
  }

  private fun run(c: Context): JSONObject? =
    runCatching { JSONObject(Paths.runFile(c).readText()) }.getOrNull()

  /** Write via temp + rename so a torn run.json can't lose the record. */
  private fun saveRun(c: Context, o: JSONObject) {
    runCatching {
      val f = Paths.runFile(c)
      val tmp = File(f.parentFile, "run.json.part")
      tmp.writeText(o.toString())
      // if the rename fails, write the file directly
      if (!tmp.renameTo(f)) f.writeText(o.toString())
    }
  }

  /** The game opened: the session is underway. Re-stamps `started`
   *  (and resets the part baseline) so the session is timed from this
   *  start. */
  fun gameStarted(c: Context) = synchronized(lock) {
    // Keep an existing session id; the flags belong to the previous start.
    val o = (run(c) ?: JSONObject().put("at", System.currentTimeMillis()).put("kind", "menu").also {
      it.put("sid", (Math.random() * Long.MAX_VALUE).toLong().toString(36).take(8))
      it.put("part", 0)
    }).apply {
      // These flags describe the previous start. Left in place, they would make a fresh start look
      // ended, reported or backgrounded.
      listOf("ended", "final", "reported", "bg", "entered", "alive", "failed", "gpu").forEach { remove(it) }
      if (!has("sid")) put("sid", (Math.random() * Long.MAX_VALUE).toLong().toString(36).take(8))
    }.put("started", System.currentTimeMillis()).put("sent", 0L).put("part", 0).put("build", BuildConfig.VERSION_NAME)
    // Resets the 10-minute part timer used by tick.
    saveRun(c, o); lastPartAt = System.currentTimeMillis()
    ev(c, listOf("start"))
  }

  /** The world finished loading. Sends one event per session by the
   *  run's kind. */
  fun inWorld(c: Context) = synchronized(lock) {
    val o = run(c) ?: return@synchronized
    // `entered` is saved before the event goes out, so a second world load in the same session
    // sends nothing.
    if (o.optBoolean("entered")) return@synchronized // once: one play per session
    o.put("entered", true); saveRun(c, o)
    when (o.optString("kind")) {
      "mp" -> ev(c, listOf("mp", o.optString("server")))
      "friend" -> ev(c, listOf("guest"))
      else -> ev(c, listOf("sp"))
    }
  }

  /** The heartbeat fired with the game still alive. */
  fun alive(c: Context, seconds: Int) = synchronized(lock) {
    val o = run(c) ?: return@synchronized
    // Once ended, heartbeats no longer change the run or send events.
    if (o.has("ended")) return@synchronized
    o.put("alive", seconds); saveRun(c, o)
    ev(c, listOf(if (seconds >= 600) "alive600" else "alive60"))
    // Only the 60-second beat sends a part. Later beats leave parts to tick and background.
    if (seconds == 60) sendPart(c) // live-session part: survives mid-session process death
  }

  /** Whole part every 10 min, or as soon as 250 new lines are waiting. */
  fun tick(c: Context) {
    if (!Prefs(c).reports) return
    val o = run(c) ?: return
    if (o.has("ended")) return
    // Only complete lines count toward the 250, since a partial line is held back.
    val pending = newLines(c, o.optLong("sent"), false).first
    // 600_000 ms is the 10-minute limit.
    if (pending.size >= 250 || System.currentTimeMillis() - lastPartAt >= 600_000) sendPart(c)
  }

  fun background(c: Context, bg: Boolean) = synchronized(lock) {
    val o = run(c) ?: return@synchronized
    if (!o.has("started") || o.has("ended")) return@synchronized
    o.put("bg", bg); saveRun(c, o)
    if (bg) sendPart(c) // send what's logged before a possible background kill
  }

  /** The game ended: marks the run closed. */
  fun ended(c: Context) = synchronized(lock) {
    val o = run(c) ?: return@synchronized
    if (o.has("ended")) return@synchronized
    o.put("ended", System.currentTimeMillis()); saveRun(c, o)
  }

  /** Sends the final part of an ended run, once. */
  fun finish(c: Context) = synchronized(lock) {
    val o = run(c) ?: return@synchronized
    // `final` is set by the last part, so only one final part goes out per run.
    if (!o.has("ended") || o.optBoolean("final")) return@synchronized
    sendPart(c, last = true)
  }

  /** The game couldn't open. */
  fun startFailed(c: Context, why: String) = synchronized(lock) {
    val o = run(c) ?: JSONObject()
    // `final` makes lookForCrash skip this run, so a failed start is not reported again as a
    // crash.
    o.put("ended", System.currentTimeMillis()).put("failed", why).put("final", true)
    saveRun(c, o)
    if (Prefs(c).reports)
      // The whole remaining log is read, partial last line included, and only its last 300 lines
      // are sent.
      send(c, "start-failed", o, why, newLines(c, o.optLong("sent"), true).first.takeLast(300))
  }

  /**
   * The lock is re-entrant, so callers that already hold it, such as alive and finish, can call
   * this.
   */
  private fun sendPart(c: Context, last: Boolean = false) = synchronized(lock) { sendPartLocked(c, last) }

  private fun sendPartLocked(c: Context, last: Boolean) {
    val o = run(c) ?: return
    // any part attempt refreshes the timer, even with reporting off
    lastPartAt = System.currentTimeMillis()
    if (!Prefs(c).reports) return
    val (lines, to) = newLines(c, o.optLong("sent"), last)
    val n = o.optInt("part") + 1
    // Part number and offset are saved before posting, so a failed post is not resent by the next
    // part.
    o.put("part", n).put("sent", to)
    if (last) o.put("final", true)
    // The renderer line is looked for until one is found, then kept for the rest of the run.
    if (!o.has("gpu")) lines.firstOrNull { it.contains("Horizon renderer: ") && listOf("Gpu)", "Cpu)", "Other)").any(it::contains) }
      ?.let { o.put("gpu", it.substringAfter("Horizon renderer: ").take(160)) }
    saveRun(c, o)
    if (lines.isEmpty() && !last) return
    // A last part goes out even with no lines; logs go out in bounded
    // <=300-line slices.
    val chunks = if (lines.isEmpty()) listOf(emptyList<String>()) else lines.chunked(300)
    for ((i, chunk) in chunks.withIndex()) {
      // Slices share the part number. For example, 700 lines in part 5 go out as "5.1", "5.2" and
      // "5.3".
      val pn = if (chunks.size > 1) "$n.${i + 1}" else "$n"
      // Each slice gets its own copy through a string round-trip, so the "part" label and "last"
      // flag never reach the saved run.
      val part = JSONObject(o.toString()).put("part", pn)
      if (last && i == chunks.size - 1) part.put("last", true)
      send(c, "session", part, null, chunk)
    }
  }

  /** The previous run may have died with no report of its own. Returns
   *  a message to surface, or null. */
  fun lookForCrash(c: Context): String? {
    val o = run(c) ?: return null
    // Same checks as the locked version, done first so a run with nothing to settle skips the 8 s
    // wait.
    if (!o.has("started") || o.optBoolean("reported") || o.optBoolean("final")) return null
    // Wait for the :game process to actually be gone, outside the lock, so
    // a game that is still shutting down isn't mistaken for a crash.
    waitGameGone(c, 8_000)
    return synchronized(lock) { lookForCrashLocked(c) }
  }

  /** Poll until the :game process has exited, up to [ms]. */
  fun waitGameGone(c: Context, ms: Long) {
    val deadline = System.currentTimeMillis() + ms
    // Polls every 200 ms and returns at once if the game process is already gone.
    while (gameRunning(c) && System.currentTimeMillis() < deadline) Thread.sleep(200)
  }

  fun lookForCrashLocked(c: Context): String? {
    val o = run(c) ?: return null
    if (!o.has("started") || o.optBoolean("reported") || o.optBoolean("final")) return null
    // Checked again under the lock, because the game may have come back during the unlocked wait.
    if (gameRunning(c)) return null // game still alive elsewhere
    // Mark before any network so the run isn't reported twice.
    o.put("reported", true); saveRun(c, o)
    // A run that ended, went to the background, or started before an app
    // update isn't counted as a crash.
    val updatedMidRun = c.packageManager.getPackageInfo(c.packageName, 0).lastUpdateTime.let { lu -> o.optLong("started") < lu || o.optString("build") != BuildConfig.VERSION_NAME }
    val unclean = !o.has("ended") && !o.optBoolean("bg") && !updatedMidRun
    if (!Prefs(c).reports) { if (unclean) ev(c, listOf("died")); return if (unclean) "The game stopped." else null }
    val pending = newLines(c, o.optLong("sent"), true).first
    if (!unclean) {
      // not a crash: the remaining log goes out as last session parts
      if (pending.isEmpty()) return null
      // These parts carry the next number as "N.i". For example, with part 3 already sent, 400
      // lines go out as "4.1" and "4.2".
      pending.chunked(300).forEachIndexed { i, chunk ->
        val part = JSONObject(o.toString())
          .put("part", "${o.optInt("part") + 1}.${i + 1}").put("last", true)
          .put("why", if (o.has("ended")) "ended" else "ended in the background")
        send(c, "session", part, null, chunk)
      }
      return null
    }
    // The session died and nothing filed a report: send a crash report
    // with the exit reason, the trace, the last log lines and the newest
    // crash report when it is from this run.
    ev(c, listOf("died"))
    val (reason, trace) = exitInfo(c, o.optLong("started"))
    var logs = listOf("---- the game's process ended: $reason")
      .plus(trace)
      .plus(pending.takeLast(300))
    val dump = File(Paths.home(c), "crash-reports")
      .listFiles()?.maxByOrNull { it.lastModified() }
      ?.takeIf { it.lastModified() >= o.optLong("at") }
    // At most 120 lines of the dump, each cut to 600 chars.
    if (dump != null) logs = logs + listOf("---- ${dump.name}") + dump.readLines().take(120).map { it.take(600) }
    o.put("why", reason)
    send(c, "crash", o, null, logs)
    return "The game stopped. Its log went to Tint so it can be fixed."
  }

  /** How the :game process ended, from ApplicationExitInfo (API 30+),
   *  plus the printable runs of its trace that match the markers.
   *  Never throws. */
  private fun exitInfo(c: Context, since: Long): Pair<String, List<String>> {
    if (Build.VERSION.SDK_INT < 30) return "not known (Android ${Build.VERSION.RELEASE})" to emptyList()
    return runCatching {
      val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      // Considers the 8 newest exit records. The 2 s slack keeps an exit whose timestamp falls
      // just before `started` from being missed.
      val info = am.getHistoricalProcessExitReasons(c.packageName, 0, 8)
        .firstOrNull { it.processName.endsWith(":game") && it.timestamp >= since - 2000 }
        ?: return "not known (no exit record)" to emptyList()
      val how = when (info.reason) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "exited"
        ApplicationExitInfo.REASON_SIGNALED -> "signal"
        ApplicationExitInfo.REASON_ANR -> "not responding"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "ended by the user"
        else -> "reason ${info.reason}"
      }
      // With no description, the string ends in ", ". Trimming and then dropping the comma leaves
      // e.g. "crash, status 0".
      val reason = "$how, status ${info.status}, ${info.description ?: ""}".trim().trimEnd(',')
      // keep only the printable runs of the trace that match a marker
      val markers = listOf("panick", "abort", "Abort", "Fatal", "signal", "Rust", "Tint", "Horizon", "wgpu", "error", "Error", "Caused", "failed", "Failed")
      val trace = runCatching {
        info.traceInputStream?.use { it.readBytes() }
          ?.let { bytes ->
            val runs = ArrayList<String>()
            val cur = StringBuilder()
            for (b in bytes) {
              val ch = b.toInt() and 0xFF
              // Keeps runs of printable ASCII of 12 or more characters. Shorter runs between
              // binary bytes are dropped.
              if (ch in 0x20..0x7E) cur.append(ch.toChar())
              else { if (cur.length >= 12) runs.add(cur.toString()); cur.setLength(0) }
            }
            // At most 60 distinct matching runs, each cut to 400 chars.
            runs.filter { s -> markers.any { s.contains(it) } }
              .distinct().take(60).map { it.take(400) }
          }
      }.getOrNull() ?: emptyList()
      reason to trace
    }.getOrElse { e -> "not known (${e.javaClass.simpleName})" to emptyList() }
  }

  /** Report that game files were repaired, with [why]. */
  fun filesRepaired(c: Context, why: String) {
    if (!Prefs(c).reports) return // reporting off: send nothing
    val o = run(c) ?: JSONObject()
    send(c, "files-repaired", o, why, emptyList())
  }

  /** True if a run is still open and its game process is alive. */
  fun gameLive(c: Context): Boolean {
    val o = run(c) ?: return false
    return o.has("started") && !o.has("ended") && gameRunning(c)
  }

  private fun gameRunning(c: Context): Boolean {
    val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // The game runs in this package's ":game" process, matched by exact name.
    return am.runningAppProcesses.orEmpty().any { it.processName == "${c.packageName}:game" }
  }

  /** Lines of latest.log from offset [from], at most 4 MiB; unless
   *  [whole], a partial last line stays for the next part. Returns the
   *  lines and the new offset. */
  private fun newLines(c: Context, from: Long, whole: Boolean): Pair<List<String>, Long> {
    val f = File(Paths.home(c), "logs/latest.log")
    if (!f.isFile) return emptyList<String>() to from
    return runCatching {
      RandomAccessFile(f, "r").use { raf ->
        val len = raf.length()
        // An offset past the file's end means latest.log was replaced or truncated since the last
        // part, so reading restarts at 0.
        val start = from.takeIf { it in 0..len } ?: 0L
        // At most 4 MiB per call. For a 10 MiB log read from 0, this returns the first 4 MiB and
        // the rest comes on later calls.
        val buf = ByteArray((len - start).coerceAtMost(4_194_304L).toInt())
        raf.seek(start)
        raf.readFully(buf)
        val take = if (whole) buf.size
          else buf.lastIndexOf('\n'.code.toByte()).let { if (it < 0) return emptyList<String>() to start; it + 1 }
        val text = String(buf, 0, take)
        // The offset advances by bytes taken, not by characters, so multi-byte text still resumes
        // at the right place.
        text.split('\n').filter { it.isNotEmpty() }.map { it.take(600) } to (start + take)
      }
    }.getOrDefault(emptyList<String>() to from)
  }

  private fun thermal(c: Context): String =
    if (Build.VERSION.SDK_INT < 29) ""
    else thermalName((c.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus)

  /** THERMAL_STATUS_* to a stable string. */
  fun thermalName(s: Int): String = when (s) {
    PowerManager.THERMAL_STATUS_NONE -> "none"
    PowerManager.THERMAL_STATUS_LIGHT -> "light"
    PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
    PowerManager.THERMAL_STATUS_SEVERE -> "severe"
    PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
    PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
    PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
    else -> s.toString()
  }

  private fun send(
    c: Context,
    kind: String,
    run: JSONObject,
    why: String?,
    log: List<String>,
  ) {
    val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // totalMem and availMem are in bytes; shifting by 20 gives MiB.
    val mi = ActivityManager.MemoryInfo().also(am::getMemoryInfo)
    val power = c.getSystemService(Context.POWER_SERVICE) as PowerManager
    // Falls back to the launch time, then to now, for runs that never started.
    val started = run.optLong("started", run.optLong("at", System.currentTimeMillis()))
    val info = JSONObject()
      .put("app", "android").put("ver", BuildConfig.VERSION_NAME)
      .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
      .put("os", "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})")
      .put("abi", Build.SUPPORTED_ABIS.firstOrNull())
      // SoC vendor and model where the OS reports them, else the hardware name
      .put("soc", if (Build.VERSION.SDK_INT >= 31) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE)
      .put("gpu", run.optString("gpu"))
      .put("memMB", mi.totalMem shr 20).put("leftMB", mi.availMem shr 20)
      .put("thermal", thermal(c)).put("lowPower", power.isPowerSaveMode)
      .put("cores", Runtime.getRuntime().availableProcessors())
      .put("play", run.optString("kind")).put("mods", run.optJSONArray("mods") ?: JSONArray())
      .put("shader", run.optString("shader"))
      .put("rd", run.optInt("rd")).put("fps", run.optInt("fps", 60))
      .put("session", run.optString("sid")).put("alive", run.optInt("alive"))
      // survived seconds: the heartbeat mark for deaths, time since start otherwise
      .put("seconds", if (kind == "crash") run.optInt("alive") else
        ((System.currentTimeMillis() - started) / 1000).toInt())
    // this process's memory, only while the game is running
    if (inGame) info.put("appMB", Debug.getPss() shr 10)
    run.opt("part")?.let { info.put("part", it) } // "N" or "N.i" for a sliced part
    if (run.optBoolean("last")) info.put("last", true)
    // the game's own stats line; the last one wins
    log.lastOrNull { it.contains("Tint stats:") }?.let { info.put("stats", it.substringAfter("Tint stats:").trim()) }
    // An explicit [why] wins over the run's own "why". An empty run "why" counts as none.
    val reason = why ?: run.optString("why").takeIf { it.isNotEmpty() }
    reason?.let { info.put("why", it.take(600)) }
    post("/api/report", JSONObject()
      .put("kind", kind).put("page", page(c)).put("ua", ua()).put("info", info)
      .put("log", JSONArray(log)))
  }
}
