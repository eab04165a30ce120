package dev.quadavio.app

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.io.File

/** Game launch: apply settings files, write launch.json for the chosen launch mode and start GameActivity. */
object Game {
    fun start(c: Context, what: Launch, p: Prefs) {
        val inst = Instances.current(c)
        applySettings(c, p, inst)
        val acct = Account.current(c)
        val name = acct?.name ?: p.name.takeIf { Prefs.validName(it) } ?: ""
        val req = JSONObject().put("name", name).put("fps", if (p.fps == 30) 30 else 0)
        Instances.launchDir(inst).takeIf { it.isNotEmpty() }?.let { req.put("dir", it) }
        // mark the instance as played for world and multiplayer launches
        if (what is Launch.Open || what is Launch.Create || what is Launch.Join || what is Launch.Room) Instances.played(c, inst)
        when (what) {
            is Launch.Open -> req.put("kind", "open").put("folder", what.folder)
            is Launch.Create -> req.put("kind", "create").put("folder", what.folder)
                .put("title", what.title).put("creative", what.creative)
                .apply { if (what.seed != null) put("seed", what.seed) }
            is Launch.Join -> req.put("kind", "join").put("address", what.address)
            is Launch.Room -> req.put("kind", "room").put("code", what.code)
            Launch.EditHud -> req.put("kind", "")
            Launch.TouchSettings -> req.put("kind", "touch_settings")
        }
        // run reporting: the session id is passed to the game through its environment
        val session = Report.beginRun(c, p, what)
        val env = JSONObject().put("TINT_SESSION", session)
        // a name ticket for the signed-in account, together with the account name it belongs to
        if (acct != null) Account.ticketNow(c)?.let {
            env.put("TINT_NAME_TICKET", it).put("TINT_TICKET_NAME", acct.name)
        }
        // the account backend URL — only sent when it differs from the default
        if (Account.site(c) != "https://quadavio.pages.dev") env.put("TINT_ACCT_URL", Account.site(c) + "/api/acct")
        req.put("env", env)
        Paths.launchFile(c).writeText(req.toString())
        c.startActivity(Intent(c, GameActivity::class.java))
    }

    private fun applySettings(c: Context, p: Prefs, inst: String) {
        val gameDir = Paths.gameDir(c)
        // render distance → options.txt, only when that file already exists
        val opts = File(gameDir, "options.txt"); if (opts.isFile) setLine(opts, "renderDistance", p.renderOf(inst).toString())
        Packs.applyPending(c)
        // shader pack chosen for this instance
        setLine(File(gameDir, "horizon-graphics.txt"), "pickedShaderPack", p.shaderOf(inst))
        // touch control prefs → ios-settings.txt
        val settings = File(gameDir, "ios-settings.txt")
        setLine(settings, "", p.tapAct.toString())
        setLine(settings, "buttonSize", p.buttonSize.toString())
        setLine(settings, "buttonOpacity", p.buttonOpacity.toString())
        // default safeArea to on unless it is already set
        if (!settings.readText().contains("safeArea:")) setLine(settings, "safeArea", "true")
        // rewrite the mods manifest with the enabled set
        Mods.save(c, Mods.load(c), Mods.on(c))
        Shaders.install(c)
    }

    private fun setLine(f: File, key: String, value: String) {
        val lines = (if (f.isFile) f.readLines() else emptyList()).toMutableList()
        val i = lines.indexOfFirst { it.startsWith("$key:") }
        val entry = "$key:$value"
        if (i >= 0) lines[i] = entry else lines.add(entry)
        f.writeText(lines.joinToString("\n") + "\n")
    }
}
