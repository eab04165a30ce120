/*
 * Draws an instance's content settings: built-in mods with their switches, installed Tint mods
 * that can be switched or removed, the bundled shader packs as a two-column grid, and a render
 * distance stepper. Each piece reads what it shows from AppState and hands every change back
 * through an AppState method, so the composables here hold no settings themselves. Rows is the
 * shared helper that groups a list's rows into one panel with hairlines between them. Decoded
 * images are remembered per mod id or picture path, so recomposition doesn't load them again.
 */
package dev.quadavio.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.Mod
import dev.quadavio.app.Mods
import dev.quadavio.app.R
import dev.quadavio.app.Shaders
import dev.quadavio.app.Sheet

// ── An instance's content and settings ─────────────────────────────────

/** Built-in mods (featured first) with their switches, then the installed Tint mods. */
@Composable
fun ModsContent(s: AppState) {
    // partition keeps the original order inside each group; a mod counts as featured when its id
    // is in Mods.featured.
    val (featured, rest) = s.mods.partition { it.id in Mods.featured }
    Column(Modifier.padding(horizontal = 20.dp)) {
        // Each group gets its label only when it has mods; an empty group adds neither spacing nor
        // label.
        for ((label, list) in listOf("Featured" to featured, "Built in" to rest)) {
            if (list.isEmpty()) continue
            VSpace(12.dp)
            FieldLabel(label)
            Rows(list.size) { ModRow(s, list[it]) }
        }
        // The Installed section appears only when at least one Tint mod is present.
        if (s.tintMods.isNotEmpty()) {
            VSpace(12.dp)
            FieldLabel("Installed")
            Rows(s.tintMods.size) { n ->
                val m = s.tintMods[n]
                Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Txt(m.name, Type.row, maxLines = 2)
                        Txt("${if (m.on) "On" else "Off"} · ${m.file}", Type.body, maxLines = 1)
                    }
                    // The bin calls s.removeTintMod straight away; the row goes once s.tintMods no
                    // longer holds the mod.
                    Box(Modifier.size(40.dp).tap { s.removeTintMod(m) },
                        contentAlignment = Alignment.Center) { Icon(Icons.trash, 20.dp) }
                    Switch(m.on) { s.setTintMod(m, it) }
                }
            }
        }
        VSpace(10.dp)
        Txt("On from the next Play. More mods are in Discover.", Type.body)
    }
}

/** [n] rows in one panel, a hairline between each. */
@Composable
private fun Rows(n: Int, row: @Composable (Int) -> Unit) = Panel(Modifier.fillMaxWidth()) {
    Column {
        // Hairlines go between rows only. With n of 0 the panel is drawn empty, and the callers
        // above skip empty lists before calling.
        for (i in 0 until n) {
            if (i > 0) Hair(Modifier.padding(start = 14.dp))
            row(i)
        }
    }
}

@Composable
private fun ModRow(s: AppState, m: Mod) {
    val ctx = LocalContext.current
    // Keyed by mod id, so the icon is loaded once per mod rather than on every recomposition; a
    // mod with no icon gives null.
    val icon = remember(m.id) { Mods.icon(ctx, m.id)?.img() }
    Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The icon and text open the mod's sheet; the switch stays its own target.
        Row(Modifier.weight(1f).tap { s.sheet = Sheet.ModInfo(m) },
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Pic(Modifier.size(48.dp), 13.dp, icon)
            Column(Modifier.weight(1f)) {
                Txt(m.name, Type.row, maxLines = 1)
                Txt(m.description, Type.body, maxLines = 2)
            }
        }
        // The switch takes its state from s.modsOn rather than from the mod, and only reports the
        // new value to s.setMod.
        Switch(m.id in s.modsOn) { s.setMod(m.id, it) }
    }
}

/** The bundled shader packs, two to a row; the picked one is ringed. */
@Composable
fun ShaderTiles(s: AppState) {
    Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // chunked(2) splits the packs into rows, e.g. 5 packs give rows of 2, 2 and 1.
        for (pair in s.shaders.chunked(2)) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (p in pair) ShaderTile(s, p, Modifier.weight(1f))
            // An odd last tile gets an empty weighted partner, so it stays half width instead of
            // stretching across the row.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

@Composable
private fun ShaderTile(s: AppState, p: Shaders.Pack, modifier: Modifier) {
    val ctx = LocalContext.current
    // Decoded once per picture path. A missing asset or an image that can't be decoded is caught
    // and leaves pic null.
    val pic = remember(p.pic) {
        p.pic?.let { runCatching { ctx.assets.open(it).use(BitmapFactory::decodeStream)?.img() }.getOrNull() }
    }
    // A pack counts as picked when its file equals s.shader.
    val on = s.shader == p.file
    // The border is always 2 dp and only turns transparent when the pack isn't picked, so picking
    // a tile doesn't change its size.
    Panel(modifier.border(2.dp, if (on) T.accent else Color.Transparent, Squircle(22.dp))
        .tap { s.pickShader(p.file) }) {
        Column(Modifier.padding(10.dp)) {
            // Without a picture, the tile falls back to the bundled art_3 drawable.
            Pic(Modifier.fillMaxWidth().aspectRatio(16f / 9f), 14.dp, pic, if (pic == null) R.drawable.art_3 else null)
            VSpace(8.dp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Txt(p.name, Type.bodyMedium, Modifier.weight(1f), maxLines = 1)
                if (on) Icon(Icons.check, 18.dp, T.accent)
            }
            Txt(p.by.ifEmpty { " " }, Type.caption.copy(color = T.inkDim), maxLines = 1)
        }
    }
}

/** The instance's render distance, in chunks. */
@Composable
fun RenderRow(s: AppState) {
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Txt("Render distance", Type.row)
            Txt("${s.renderDistance} chunks. Less runs smoother.", Type.body)
        }
        // The stepper keeps render distance within 2–16 chunks and hands each change to
        // s.changeRender.
        Stepper(s.renderDistance, 2, 16) { s.changeRender(it) }
    }
}
