package dev.quadavio.app

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import androidx.annotation.DrawableRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** All screen state. */
class AppState(private val c: Context) {

    val prefs = Prefs(c)

    // navigation
    var tab by mutableStateOf(Tab.Home)
    var playSeg by mutableIntStateOf(0)
    var sheet by mutableStateOf<Sheet?>(null)

    // Play > worlds
    var worlds by mutableStateOf(listOf<World>())
    var servers by mutableStateOf(listOf<Server>())
    val status = mutableStateMapOf<String, ServerStatus>()

    // Library > mods
    val mods = Mods.load(c)
    var modsOn by mutableStateOf(emptySet<String>())

    // Settings
    var name by mutableStateOf(prefs.name)

    /** The signed-in account's name, or null. */
    var acct by mutableStateOf(Account.current(c)?.name)
    var renderDistance by mutableIntStateOf(prefs.renderDistance)
    var shader by mutableStateOf(prefs.shader)
    var reports by mutableStateOf(prefs.reports)
    var fps by mutableIntStateOf(prefs.fps)
    var tapAct by mutableStateOf(prefs.tapAct)
    var buttonSize by mutableIntStateOf(prefs.buttonSize)
    var buttonOpacity by mutableIntStateOf(prefs.buttonOpacity)


    // invites opened from links, kept on this device
    var invites by mutableStateOf(listOf<Invite>())

    // a notice shown after a start or a crash
    var notice by mutableStateOf<String?>(null)

    var finding by mutableStateOf(false)

    // unpack progress, or null when not unpacking
    var unpack by mutableStateOf<Float?>(null)

    // the game's files are being checked
    var checking by mutableStateOf(false)

    // keeps checkFiles to one run at a time
    private val checkBusy = AtomicBoolean(false)

    // a line shown at the foot of the screen
    var toast by mutableStateOf<String?>(null)

    // an available update, or null
    var update by mutableStateOf<Update?>(null)

    // when the toast was shown
    var toastAt by mutableStateOf(0L)

    val shaders = Shaders.list(c)

    // pings servers
    private val pinger = Executors.newFixedThreadPool(6)

    // world cover art, decoded once. Keyed by folder; reloadWorlds clears it.
    private val pictures = HashMap<String, ImageBitmap?>()

    // instance pictures, decoded lazily and again only when the file's
    // lastModified changes
    private val instPics = HashMap<String, Pair<Long, ImageBitmap?>>()

    // background work
    private val io = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())

    // named game folders and the active one
    var instances by mutableStateOf(listOf<Inst>())
    var current by mutableStateOf("main")

    // the instance screen is open
    var instOpen by mutableStateOf(false)
    var instTab by mutableIntStateOf(0)

    // Library's Mods/Packs segment
    var contentSeg by mutableIntStateOf(0)

    // per-instance counts
    val instStats = mutableStateMapOf<String, Pair<Int, Int>>()
    var packs by mutableStateOf(listOf<Pack>())
    var tintMods by mutableStateOf(listOf<TintMod>())
    var kept by mutableStateOf(JSONObject())

    // the instance being duplicated, or null
    var duplicating by mutableStateOf<String?>(null)

    // search page state, kept here so backing out of the mod sheet doesn't
    // reset the grid
    var dq by mutableStateOf("")
    var dqSent by mutableStateOf("")
    var dtype by mutableStateOf("all")
    var dsort by mutableIntStateOf(0)

    // everything the Discover tabs need, kept across sheet opens
    var index by mutableStateOf<List<Project>?>(null)
    var indexError by mutableStateOf("")
    var indexBusy by mutableStateOf(false)
    var hm by mutableStateOf<List<Project>?>(null)
    var hmError by mutableStateOf("")
    val lists = mutableStateMapOf<String, DList>()
    val details = mutableStateMapOf<String, Details>()
    val reqs = mutableStateMapOf<String, Reqs>()
    val installing = mutableStateMapOf<String, Float>()
    val phonePacks = Discover.phonePackIds(c)

    init {
        reloadInstances()
        reloadWorlds()
        reloadContent()
        // pcOnly ids are always subtracted, so they never count as on.
        modsOn = Mods.on(c) - Mods.pcOnly
        servers = Servers.own(c) + Servers.bundled(c)
        invites = loadInvites()
        accountChanged()
        checkFiles()
        // the update check and the server list load off the main thread
        thread(name = "update") {
            // An update whose code was dismissed stays hidden. Any other code shows.
            Updates.check(c)?.takeIf { it.code != prefs.updateDismissed }?.let { update = it }
        }
        thread(name = "servers") {
            // A fetched list replaces the bundled one behind the own servers. On null the bundled
            // list stays. Either way, every listed server is then pinged.
            Servers.fetch()?.let { servers = Servers.own(c) + it }
            pingAll()
        }
        Report.ev(c, listOf("visit"))
    }

    private fun ui(f: () -> Unit) {
        main.post { f() }
    }

    fun pingAll() {
        for (server in servers) ping(server.address)
    }

    fun ping(address: String) {
        status[address] = ServerStatus.Pinging
        // Pinging is set on the caller's thread. The result is written from the pool, at most six
        // pings at a time.
        pinger.execute { status[address] = Servers.ping(address) }
    }


    /**
     * The world's cover art, or null: the folder's own tint-cover.png,
     * else the world's icon.
     */
    fun cover(w: World): ImageBitmap? = synchronized(pictures) {
        // A world with no readable art is decoded again on each call, because getOrPut treats a
        // stored null the same as a missing key.
        pictures.getOrPut(w.folder) {
            val png = File(File(Paths.saves(c), w.folder), "tint-cover.png")
            val file = if (png.isFile) png else w.icon
            file?.let { runCatching { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }.getOrNull() }
        }
    }

    /**
     * Built-in art for a world: the first for no world, otherwise picked by
     * the folder's hash so a world keeps its tile.
     */
    @DrawableRes
    fun art(w: World?): Int {
        val set = listOf(R.drawable.art_hero, R.drawable.art_1, R.drawable.art_2, R.drawable.art_3)
        return if (w == null) set[0]
        else set[Math.floorMod(w.folder.hashCode(), set.size)]
    }

    /** Whether the game's files are in place; says why not when they aren't. */
    private fun ready(): Boolean {
        if (unpack != null) {
            toast("The game's files are still unpacking.")
            return false
        }
        if (checking) {
            toast("Checking the game's files. One moment.")
            return false
        }
        return true
    }

    /**
     * Checks the game's files off the main thread and unpacks them again
     * when something is wrong.
     */
    fun checkFiles() {
        // A second call while a check runs returns at once. This includes the call made after a
        // crash in backFromGame, so that call can be skipped.
        if (!checkBusy.compareAndSet(false, true)) return
        checking = true
        thread(name = "check-files") {
            try {
                // wait for the game to be gone first
                Report.waitGameGone(c, 10_000)
                Unpack.sweep(c)
                // If the check itself throws, the result is a "check failed" text. That counts as
                // a repair, so it is reported and the files are unpacked again.
                val bad = runCatching { Unpack.problem(c) }
                    .getOrElse { "check failed: ${it.message}" }
                if (bad != null) {
                    // first start and a new version are expected, anything
                    // else is a repair and is reported
                    val condemned = bad != "first start" && bad != "new version"
                    if (condemned) Report.filesRepaired(c, bad)
                    // unpack is set before checking is cleared, so ready() keeps refusing the
                    // whole time, with no moment where both are clear.
                    unpack = 0f
                    checking = false
                    val result = runCatching {
                        Unpack.run(c) { unpack = it.toFloat() }
                    }
                    if (result.isSuccess && condemned) {
                        notice = "Some of the game's files were missing, so Tint put them back."
                    }
                    result.exceptionOrNull()?.let {
                        notice = "The game's files didn't unpack: ${it.message}. Free some space and open Tint again."
                    }
                    unpack = null
                }
            } finally {
                checking = false
                // These run in finally, so a throw from sweep or the report still frees the next
                // check.
                checkBusy.set(false)
            }
        }
    }

    fun reloadWorlds() {
        worlds = Worlds.load(c)
        synchronized(pictures) { pictures.clear() }
    }

    fun reloadInstances() {
        val (all, active) = Instances.load(c)
        instances = all
        current = active
        for (instance in all) instStats[instance.id] = Instances.stats(c, instance.id)
        // each instance keeps its own shader and render distance
        shader = prefs.shaderOf(active)
        renderDistance = prefs.renderOf(active)
    }

    /** The current instance, or the first one. */
    fun inst(): Inst = instances.firstOrNull { it.id == current } ?: instances.first()

    /** Re-read the current instance's packs, Tint mods and kept list. */
    fun reloadContent() {
        packs = Packs.list(c)
        tintMods = TintMods.list(c)
        kept = Kept.read(c)
        instStats[current] = Instances.stats(c, current)
    }

    /** Switch the active instance. */
    fun pickInstance(id: String) {
        // Picking the current instance does no reload.
        if (id == current) return
        Instances.pick(c, id)
        reloadInstances()
        reloadWorlds()
        modsOn = Mods.on(c) - Mods.pcOnly
        reloadContent()
    }


    /** Open one instance's screen in the Library. */
    fun openInstance(id: String, tab: Int? = null) {
        pickInstance(id)
        if (tab != null) instTab = tab
        instOpen = true
        this.tab = Tab.Library
    }

    fun newInstance(name: String) {
        val made = Instances.create(c, name, mods)
        sheet = null
        reloadInstances()
        // openInstance goes through pickInstance, which reloads worlds, mods and content for the
        // new instance.
        openInstance(made.id, 0)  // straight into it
        toast("Made ${made.name}.")
    }

    fun renameInstance(id: String, name: String) {
        if (!Instances.rename(c, id, name)) {
            toast("Give it a name.")
            return
        }
        reloadInstances()
    }

    /** Set an instance's picture to a bundled one. */
    fun setInstancePic(id: String, pic: String) {
        Instances.setPic(c, id, pic)
        reloadInstances()
    }

    /** A picture from the gallery, copied into the instance off the UI thread. */
    fun ownInstancePic(id: String, uri: Uri) {
        io.execute {
            // ownPicture gives back an error text or null. Any exception is replaced by the
            // generic text below.
            val error = runCatching { Instances.ownPicture(c, id, uri) }
                .getOrElse { "This picture can't be read. Pick a PNG, JPEG or WebP." }
            ui {
                // The cached entry is dropped so the next instPicture decodes again, even when the
                // new file's stamp equals the old one.
                synchronized(instPics) { instPics.remove(id) }
                reloadInstances()
                if (error != null) toast(error)
            }
        }
    }

    /**
     * The instance's own picture, decoded once and again when the file on
     * disk changes; null when it has none.
     */
    fun instPicture(one: Inst): ImageBitmap? {
        if (one.pic != "own") return null

        val file = File(Instances.dir(c, one.id), Instances.OWN_PIC)
        // lastModified is 0 for a missing file. The failed decode is then cached as null under
        // stamp 0, so it isn't tried on every call.
        val stamp = file.lastModified()
        synchronized(instPics) {
            val cached = instPics[one.id]
            if (cached != null && cached.first == stamp) return cached.second
            val decoded = runCatching { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }.getOrNull()
            instPics[one.id] = stamp to decoded
            return decoded
        }
    }

    /** Built-in art for an instance's picture choice. */
    fun instArt(one: Inst): Int = when (one.pic) {
        "art1" -> R.drawable.art_1
        "art2" -> R.drawable.art_2
        "hero" -> R.drawable.art_hero
        else -> R.drawable.art_3
    }

    /** Copies an instance in the background, one copy at a time. */
    fun duplicateInstance(id: String) {
        // Read and set only on the main thread, so a second tap while a copy runs does nothing.
        if (duplicating != null) return  // already one in flight
        val source = instances.firstOrNull { it.id == id } ?: return
        // An instance without a name isn't copied.
        val name = source.name ?: return
        duplicating = id
        sheet = null
        toast("Duplicating $name…")
        io.execute {
            val made = Instances.duplicate(c, id)
            ui {
                duplicating = null
                reloadInstances()
                made.onSuccess { toast("Made ${it.name}.") }
                made.onFailure { toast(it.message ?: "It could not be copied.") }
            }
        }
    }

    /** One export at a time. */
    var exporting by mutableStateOf(false)

    /** Write an instance out as a ZIP into the file the user picked. */
    fun exportInstance(id: String, to: Uri) {
        // exporting is cleared in the ui post, so a new export can start only after the last has
        // reported.
        if (exporting) return
        exporting = true
        io.execute {
            val made = runCatching {
                val out = c.contentResolver.openOutputStream(to)
                    ?: throw Exception("Could not open the file.")
                // use closes the stream even when zip throws. zip's result is the file count shown
                // in the toast.
                out.use { Instances.zip(c, id, it) }
            }
            ui {
                exporting = false
                made.onSuccess { toast("Saved a copy (${count(it, "file", "files")}).") }
                made.onFailure { toast("The copy could not be made (${it.message}).") }
            }
        }
    }

    private fun count(n: Int, one: String, many: String) =
        "%,d %s".format(n, if (n == 1) one else many)

    fun deleteInstance(id: String) {
        val name = instances.firstOrNull { it.id == id }?.name ?: return
        // the reason it was refused, or null
        val refused = Instances.delete(c, id)
        if (refused != null) {
            toast(refused)
            return
        }
        // The instance's saved settings are dropped along with it.
        prefs.forget(id)
        synchronized(instPics) { instPics.remove(id) }
        instStats.remove(id)
        sheet = null
        instOpen = false
        reloadInstances()
        reloadWorlds()
        modsOn = Mods.on(c) - Mods.pcOnly
        reloadContent()
        toast("Deleted $name.")
    }

    /** Plays the first world, or asks for a new one when there is none. */
    fun playInstance() {
        val world = worlds.firstOrNull()
        if (world != null) play(world) else sheet = Sheet.NewWorld
    }

    // packs and Tint's mods, applied to the selected instance, one Play away

    /** Turn a pack on or off from the next Play. */
    fun setPackOn(p: Pack, on: Boolean) {
        Packs.setOn(c, p.file, on)
        reloadContent()
        toast("${p.title} ${if (on) "on" else "off"} from the next Play.")
    }

    /**
     * Add a zip the user picked to the active instance's packs, in the
     * background, up to 48 MB.
     */
    fun addPack(uri: Uri) {
        io.execute {
            val added = runCatching {
                // the picker's own name, kept only when it is a .zip
                val picked = c.contentResolver.query(
                    uri, arrayOf(OpenableColumns.DISPLAY_NAME),
                    null, null, null,
                )?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
                // A display name not ending in .zip, in any case, or no name at all, becomes
                // "pack.zip".
                val name = picked?.takeIf { it.lowercase().endsWith(".zip") } ?: "pack.zip"
                val bytes = c.contentResolver.openInputStream(uri)
                    ?.use { input ->
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(1 shl 16)
                        var total = 0L
                        while (true) {
                            val read = input.read(buf)
                            if (read < 0) break
                            total += read
                            // Packs.MAX is 50,331,648 bytes. The check runs before the write, so
                            // the buffer never holds more than that, and an oversized pick fails
                            // before its tail is copied.
                            if (total > Packs.MAX) throw Exception("Pick a pack under 48 MB.")
                            out.write(buf, 0, read)
                        }
                        out.toByteArray()
                    }
                    ?: throw Exception("Could not open the file.")
                // A pack whose safe name is already present is refused rather than overwritten.
                // The check comes after the whole file has been read.
                val safe = Discover.safeName(name)
                if (File(Packs.dir(c), safe).exists()) throw Exception("$safe is already added.")
                Packs.add(c, safe, bytes)
                safe
            }
            ui {
                reloadContent()
                added.onSuccess { toast("Added ${it.removeSuffix(".zip")}. On from the next Play.") }
                added.onFailure { toast(it.message ?: "Could not add the pack.") }
            }
        }
    }

    /** Removes a pack, then offers the packs that can go with it. */
    fun removePack(p: Pack) {
        // asked before the file is gone
        val with = Kept.removableWith(c, p.file)
        Packs.remove(c, p.file)
        reloadContent()
        toast("Removed ${p.title}.")
        if (with.isNotEmpty()) sheet = Sheet.RemoveWith(p.title, with)
    }

    /** Removes the packs the sheet offered. */
    fun removeWith(sh: Sheet.RemoveWith) {
        sheet = null
        for ((file, _) in sh.packs) Packs.remove(c, file)
        reloadContent()
        toast("Removed ${Requirements.names(sh.packs.map { it.second })}.")
    }

    /** Turns one of Tint's mods on or off. */
    fun setTintMod(m: TintMod, on: Boolean) {
        TintMods.set(c, m.id, on)
        modsOn = Mods.on(c) - Mods.pcOnly
        reloadContent()
    }

    /** Removes one of Tint's mods. */
    fun removeTintMod(m: TintMod) {
        TintMods.remove(c, m)
        reloadContent()
        toast("Removed ${m.name}.")
    }

    fun loadIndex(again: Boolean = false) {
        // One load runs at a time. A loaded index is kept unless again is set.
        if (indexBusy || (index != null && !again)) return
        indexBusy = true
        indexError = ""
        io.execute {
            val all = runCatching { Registry.load() }
            ui {
                indexBusy = false
                all.onSuccess { index = it }
                all.onFailure { indexError = it.message ?: "The mod list didn't load." }
            }
            // HoriMods is looked up by the index's ids
            if (hm == null || again) loadHm(all.getOrNull()?.map { it.id }?.toSet() ?: emptySet())
        }
    }

    fun loadHm(ids: Set<String> = index?.map { it.id }?.toSet() ?: emptySet()) {
        io.execute {
            val all = runCatching { HoriMods.load(ids) }
            ui {
                all.onSuccess {
                    hm = it
                    hmError = ""
                }
                all.onFailure {
                    // A failure stores an empty list, not null, so later loadIndex calls skip
                    // HoriMods unless again is set.
                    hm = emptyList()
                    hmError = it.message ?: "Mods from HoriMods didn't load."
                }
            }
        }
    }

    /** A kind selector's value as Modrinth project types. */
    fun mrKinds(type: String): List<String> = when (type) {
        "shader" -> listOf("shader")
        "resourcepack" -> listOf("resourcepack")
        else -> listOf("resourcepack", "shader")
    }

    fun ensureList(kinds: List<String>, q: String, sort: Int) {
        val k = Lists.key(kinds, q, sort)
        // An existing list is kept as it is. retryList removes it first to force a fresh one.
        if (k in lists) return
        lists[k] = Lists.fresh(kinds)
        moreList(kinds, q, sort)
    }

    fun moreList(kinds: List<String>, q: String, sort: Int) {
        val k = Lists.key(kinds, q, sort)
        val cur = lists[k] ?: return
        // A page already loading isn't asked for twice.
        if (cur.busy) return
        // sort 2 pages through what is already loaded
        if (sort == 2 && cur.items.isNotEmpty()) {
            // Sort 2 shows 24 more of the loaded items, capped at their count. For example, with
            // 50 loaded and 48 shown, 50 are shown.
            lists[k] = cur.copy(shown = min(cur.items.size, cur.shown + 24))
            return
        }
        lists[k] = cur.copy(busy = true, error = "")
        io.execute {
            val page = runCatching { Lists.more(cur, q.trim(), sort) }
                .getOrElse { cur.copy(busy = false, error = "Packs didn't load (${it.message}).") }
            ui { lists[k] = page }
        }
    }

    fun retryList(kinds: List<String>, q: String, sort: Int) {
        // clear the error and run the same call again
        lists.remove(Lists.key(kinds, q, sort))
        ensureList(kinds, q, sort)
    }

    fun verdict(p: Project): Verdict = Discover.verdict(p, mods, phonePacks).let { v ->
        // a project with requirements Tint lacks doesn't work
        val needs = (reqs[p.mr] ?: p.reqs)?.needs.orEmpty()
        // Only Install and Link verdicts are turned into No. A verdict that is already No passes
        // through.
        if ((v is Verdict.Install || v is Verdict.Link) && needs.isNotEmpty())
            Verdict.No("Doesn't work", "Doesn't work in Tint (needs ${Requirements.names(needs)}).")
        else v
    }

    fun isInstalled(p: Project): Boolean = Discover.installed(c, p, kept, packs, tintMods)

    /**
     * The instance's copy of this pack, or null: the file recorded at
     * install, or the safe name of a resource pack without one.
     */
    fun keptPack(p: Project): Pack? {
        val file = when {
            p.mr.isNotEmpty() -> Kept.fileOf(c, kept, p.mr)
            p.kind == "resourcepack" -> Discover.safeName(p.fileName)
            else -> null
        } ?: return null
        return packs.firstOrNull { it.file == file }
    }

    fun openProject(p: Project) {
        sheet = Sheet.Project(p)
        // details and requirements load in the background, once per project
        if ((p.src == "modrinth" || p.src == "curseforge") && p.mr !in details) {
            io.execute {
                runCatching { if (p.src == "curseforge") CurseForge.details(p) else Modrinth.details(p) }
                    .onSuccess { ui { details[p.mr] = it } }
            }
        }
        if ((p.src == "modrinth" || (p.src == "curseforge" && p.dist)) && p.mr !in reqs) {
            io.execute {
                runCatching { Requirements.read(p) }
                    .onSuccess { ui { reqs[p.mr] = it } }
            }
        }
    }

    fun install(p: Project) {
        // ready() refuses while the files are unpacking or being checked.
        if (p.id in installing || !ready()) return
        // -1f marks an install with no progress yet. The key also blocks a second install of the
        // same project until the final remove.
        installing[p.id] = -1f
        val into = inst().name  // the instance it goes into, for the toast
        io.execute {
            var lastPaint = 0L
            val done = runCatching {
                Discover.install(c, p) { at, of ->
                    // progress repaints at most every 120 ms
                    val now = System.currentTimeMillis()
                    // of > 0 guards the division, so a size that isn't known yet paints nothing.
                    // The fraction at / of is then 0..1.
                    if (of > 0 && now - lastPaint > 120) {
                        lastPaint = now
                        ui {
                            // only while it is still installing
                            if (p.id in installing) installing[p.id] = at.toFloat() / of
                        }
                    }
                } }
            ui {
                installing.remove(p.id)
                reloadContent()
                // an install can change the mods
                modsOn = Mods.on(c) - Mods.pcOnly
                    done.onSuccess {
                        toast(
                            // with one instance there is only one place it can have gone
                            if (instances.size > 1) {
                                // The success text's closing sentence is swapped for the
                                // instance's name, which was taken when the install began.
                                it.removeSuffix(" On from the next Play.") + " Into $into."
                            } else it
                        )
                    }
                done.onFailure { toast(it.message ?: "The download didn't work.") }
            }
        }
    }

    /** Opens the Library on the segment for the project's kind. */
    fun showInLibrary(p: Project) {
        sheet = null
        // Every kind but "mod" opens segment 1.
        contentSeg = if (p.kind != "mod") 1 else 0
        openInstance(current, 0)
    }

    fun play(w: World) {
        if (!ready()) return
        notice = null
        Game.start(c, Launch.Open(w.folder), prefs)
    }

    fun create(title: String, seed: String, creative: Boolean) {
        if (!ready()) return
        notice = null
        // A blank title becomes "My world". The folder is a free one derived from the title.
        val t = title.trim().ifEmpty { "My world" }
        sheet = null
        Game.start(c, Launch.Create(Worlds.freeFolder(c, t), t, Worlds.seed(seed), creative), prefs)
    }

    fun delete(w: World) {
        Worlds.delete(c, w)
        sheet = null
        reloadWorlds()
        toast("Deleted ${w.title}.")
    }

    fun rename(w: World, title: String) {
        // A blank title is ignored, and the sheet stays open.
        if (title.isBlank()) return
        Worlds.rename(c, w, title)
        sheet = null
        reloadWorlds()
    }

    fun editTouch() {
        if (!ready()) return
        Game.start(c, Launch.EditHud, prefs)
    }

    /** Starts the game on its touch settings. */
    fun touchSettings() {
        if (!ready()) return
        Game.start(c, Launch.TouchSettings, prefs)
    }

    fun join(address: String) {
        if (!ready()) return
        val clean = address.trim()
        if (clean.isEmpty()) return
        notice = null
        sheet = null
        Game.start(c, Launch.Join(clean), prefs)
    }

    /** Add a server the user gave us, saved beside the bundled list. */
    fun addServer(name: String, address: String) {
        if (Servers.parseAddress(address) == null) {
            toast("That isn't a server address.")
            return
        }
        // A blank name falls back to the trimmed address.
        val saved = Server(name.trim().ifEmpty { address.trim() }, address.trim(), "", emptyList(), own = true)
        // An entry with the same address is replaced, and the new one goes last.
        val own = Servers.own(c).filter { it.address != saved.address } + saved
        Servers.saveOwn(c, own)
        // Own servers come first, then the non-own entries already shown, fetched or bundled.
        servers = own + servers.filter { !it.own }
        sheet = null
        ping(saved.address)
    }

    /** Remove one of the user's own servers. The bundled list stays. */
    fun removeServer(s: Server) {
        val own = Servers.own(c).filter { it.address != s.address }
        Servers.saveOwn(c, own)
        servers = own + servers.filter { !it.own }
        sheet = null
    }

    /** A link that joins this server, the address percent-encoded as `join`. */
    fun serverLink(address: String): String =
        "https://launcher.example/play/?join=" +
            Uri.encode(address.trim(), ":[]") + "&ref=invite"

    /** Opens the rules page in a browser. */
    fun openRules() {
        // runCatching absorbs the failure when nothing can open the page. NEW_TASK is needed
        // because c may not be an Activity.
        runCatching {
            c.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://launcher.example/rules/"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Join a friend's hosted world by its invite code. */
    fun joinFriend(code: String) {
        if (!ready()) return
        notice = null
        sheet = null
        Report.ev(c, listOf("wjoin"))
        Game.start(c, Launch.Room(code), prefs)
    }

    // saved invites from the last three days
    private fun loadInvites(): List<Invite> = runCatching {
        // JSON that can't be read gives no invites. The kept ones are those under 3 × 86,400,000 =
        // 259,200,000 ms old.
        val json = JSONArray(prefs.invites)
        (0 until json.length()).map { i ->
            val o = json.getJSONObject(i)
            Invite(
                o.optString("world").takeIf { it.isNotEmpty() },
                o.optString("server").takeIf { it.isNotEmpty() },
                o.optLong("at"),
            )
        }
    }.getOrDefault(emptyList())
        .filter { System.currentTimeMillis() - it.at < 3 * 86_400_000L }

    private fun keepInvite(i: Invite) {
        // Newest first. An older invite with the same world and server is dropped, and at most 6
        // are kept.
        invites = (listOf(i) + invites.filterNot { it.world == i.world && it.server == i.server }).take(6)
        prefs.invites = JSONArray().apply {
            invites.forEach {
                // A missing world or server is stored as "", which loadInvites reads back as null.
                put(JSONObject().put("world", it.world ?: "").put("server", it.server ?: "").put("at", it.at))
            }
        }.toString()
    }

    /** An opened link, to a friend's world or to a server. */
    fun openLink(uri: Uri) {
        // A world link wins when a link carries both world and join.
        val host = uri.getQueryParameter("world")?.let(Room::code)
        val server = uri.getQueryParameter("join")?.trim()?.takeIf { it.isNotEmpty() }
        when {
        host != null -> {
            keepInvite(Invite(host, null, System.currentTimeMillis()))
            Report.ev(c, listOf("wopen"))
            tab = Tab.Play
            playSeg = 2
            sheet = Sheet.Friend(host)
        }
        server != null -> {
            keepInvite(Invite(null, server, System.currentTimeMillis()))
            tab = Tab.Play
            playSeg = 1
            (servers.firstOrNull { it.address.equals(server, true) } ?: Server(server, server, "", emptyList()))
                .let { if (status[it.address] == null) ping(it.address); sheet = Sheet.ServerInfo(it) }
        }
        }
    }

    fun setMod(id: String, on: Boolean) {
        modsOn = if (on) modsOn + id else modsOn - id
        Mods.save(c, mods, modsOn)
        instStats[current] = Instances.stats(c, current)
    }

    // ── Settings > Account ───────────────────────────────────────────────

    /** What to call the account on screen. */
    fun shownName(): String = acct ?: name

    /** Re-read the saved account. */
    fun accountChanged() {
        acct = Account.current(c)?.name
        // checked against the server in the background; a null answer means
        // the account is gone, a failed call keeps it
        if (acct != null) Thread {
            // Only a successful null answer signs out. A thrown check keeps the account.
            val result = runCatching { Account.check(c) }
            if (result.isSuccess) {
                if (result.getOrNull() == null) {
                    // Compose state is written through the main looper, not from this thread.
                    main.post {
                        acct = null
                        toast("Signed out of your Tint account")
                    }
                } else {
                    // The ticket refresh runs on this thread. The name is re-read afterwards on
                    // the main thread.
                    Account.refreshTicket(c)
                    main.post { acct = Account.current(c)?.name }
                }
            }
        }.start()
    }

    /** The account is gone: forget it, close its sheets and say why. */
    fun signedOut(words: String) {
        acct = null
        if (sheet is Sheet.Account || sheet is Sheet.DeleteAccount) sheet = null
        toast(words)
    }

    // prefs writes go through these so each change persists

    fun changeName(v: String) { name = v; prefs.name = v }
    fun changeRender(v: Int) { renderDistance = v; prefs.setRender(current, v) }
    fun pickShader(v: String) { shader = v; prefs.setShader(current, v) }
    fun changeFps(v: Int) { fps = v; prefs.fps = v }
    fun changeTapAct(v: Boolean) { tapAct = v; prefs.tapAct = v }
    fun changeButtonSize(v: Int) { buttonSize = v; prefs.buttonSize = v }
    fun changeButtonOpacity(v: Int) { buttonOpacity = v; prefs.buttonOpacity = v }
    fun changeReports(v: Boolean) { reports = v; prefs.reports = v }

    /** The bundled NOTICES.txt, or empty when it can't be read. */
    fun notices(): String = runCatching {
        // Any read failure, a missing file included, gives an empty string.
        c.assets.open("NOTICES.txt").use { it.readBytes() }.decodeToString()
    }.getOrDefault("")

    /** After Game returns to the launcher, so a just-made world shows in the list. */
    fun backFromGame() {
        reloadInstances()
        reloadWorlds()
        reloadContent()
        modsOn = Mods.on(c) - Mods.pcOnly

        // what the game left to say
        val pref = c.getSharedPreferences("tint", Context.MODE_PRIVATE)
        pref.getString("notice", null)?.let { notice = it }
        // startFailed is read after notice, so it wins when both are set. Both are removed below,
        // so each shows once.
        pref.getString("startFailed", null)?.let { notice = "The game didn't start: $it" }
        pref.edit().remove("notice").remove("startFailed").apply()

        // a crash is looked for off the main thread, and the files are
        // checked again after one
        thread(name = "look-for-crash") {
            val crash = Report.lookForCrash(c) ?: return@thread
            // A crash text doesn't replace a notice that is already there.
            ui { if (notice == null) notice = crash }
            checkFiles()
        }
    }

    /** Downloads the update into Tint's own folder. */
    fun getUpdate(u: Update) {
        Updates.download(c, u)
        toast("Downloading Tint ${u.version}. Open the file when it's done.")
    }

    /** Hide this version's update. The next version shows it again. */
    fun dismissUpdate(u: Update) {
        // Only this code is hidden. A check that finds a different code shows it again.
        prefs.updateDismissed = u.code
        update = null
    }

    /** Show a line at the foot of the Home screen. */
    fun toast(text: String) {
        toast = text
        // toastAt changes even when the same text is shown again.
        toastAt = System.currentTimeMillis()
    }
}
