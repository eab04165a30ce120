/*
 * Draws the Library tab, which is either the list of instances or one instance's page, chosen by
 * s.instOpen. Every action goes through AppState: openInstance, pickInstance, playInstance, the
 * pack calls and the sheet field. Nothing is held here. The list shows one card per instance. The
 * page shows the instance from s.inst(). Its tabs and content segments are kept in s.instTab and
 * s.contentSeg, so they are still selected when the page is closed and opened again. The small
 * helpers build the summary line under each name, with singular or plural words.
 */
package dev.quadavio.app.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.Inst
import dev.quadavio.app.R
import dev.quadavio.app.Sheet
import dev.quadavio.app.Tab

// ── Library ────────────────────────────────────────────────────────────

internal fun count(n: Int, one: String, many: String): String =
    "%,d %s".format(n, if (n == 1) one else many)

/**
 * The back handler runs only while a page is open and no sheet is set. While a sheet is up, this
 * handler does not take the back press.
 */
@Composable
internal fun LibraryScreen(s: AppState) {
    BackHandler(enabled = s.instOpen && s.sheet == null) { s.instOpen = false }
    // Only one of the two views is composed at a time. Setting instOpen to false from anywhere
    // brings the list back.
    if (s.instOpen) InstancePage(s) else LibraryList(s)
}

/** Every instance as a full-width card — art on top, play under it. */
@Composable
private fun LibraryList(s: AppState) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Library")
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Cards follow the order of s.instances. With no instances, only the New instance
            // button and its note are shown.
            for (i in s.instances) {
                // Two real buttons, side by side. The card is not one
                // tappable surface containing another — that is a button
                // inside a button, and which one wins is left to luck.
                Panel(Modifier.fillMaxWidth()) {
                    Column {
                        // The art area is its own tap target that opens the instance. It is
                        // separate from the Play button, so the two never overlap.
                        Box(Modifier.fillMaxWidth().tap { s.openInstance(i.id) }) {
                            InstPic(s, i, Modifier.fillMaxWidth().aspectRatio(16f / 9f), 22.dp)
                            // The chip appears only when there are two or more instances. With a
                            // single instance it is always the current one, so marking it tells
                            // nothing.
                            if (i.id == s.current && s.instances.size > 1)
                                // The 85% page-coloured circle behind the chip keeps it readable
                                // over any art.
                                Box(Modifier.align(Alignment.TopStart).padding(12.dp)
                                    .clip(CircleShape).background(T.page.copy(.85f))) {
                                    Chip("Picked", true)
                                }
                        }
                        Row(Modifier.padding(14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the name column all width left after the 120dp Play
                            // button. It is a second tap target for opening the instance.
                            Column(Modifier.weight(1f).tap { s.openInstance(i.id) }) {
                                Txt(i.name, Type.row, maxLines = 1)
                                Txt(instLine(s, i), Type.body, maxLines = 1)
                            }
                            TintButton("Play", {
                                // Play means play this instance — a plain
                                // Play starts whatever happens to be picked.
                                s.pickInstance(i.id); s.playInstance()
                            }, Modifier.width(120.dp), kind = BtnKind.Primary, icon = Icons.play)
                        }
                    }
                }
            }
            // Setting s.sheet also turns off the back handler above while the sheet is open.
            TintButton("New instance", { s.sheet = Sheet.NewInstance }, Modifier.fillMaxWidth(), icon = Icons.plus)
            Txt("Each instance has its own mods, packs, settings and worlds.",
                Type.body, Modifier.padding(horizontal = 2.dp))
        }
        // The spacer adds the navigation bar inset plus tabBarSpace, so the last item can scroll
        // clear of the tab bar.
        Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(tabBarSpace))
    }
}

/** The instance's picture, or its built-in art when it has none. */
@Composable
internal fun InstPic(
    s: AppState,
    one: Inst,
    modifier: Modifier,
    r: Dp = 16.dp,
) {
    // Both images are passed to Pic. Per the doc comment, the art is used only when the instance
    // has no picture.
    Pic(modifier, r, s.instPicture(one), s.instArt(one))
}

/** Pill showing the current instance; tapping it runs [onClick]. */
@Composable
internal fun InstancePill(s: AppState, label: String, onClick: () -> Unit) {
    Row(Modifier.height(40.dp).clip(CircleShape).background(T.page.copy(.7f)).tap(onClick)
        .padding(start = 5.dp, end = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The pill always shows s.inst(), the current instance, whatever label the caller passes.
        // A 52×30dp thumbnail keeps the art's wide shape.
        InstPic(s, s.inst(), Modifier.size(52.dp, 30.dp), 9.dp)
        Txt(label, Type.bodyMedium, maxLines = 1)
        Icon(Icons.chevDown, 18.dp)
    }
}

/**
 * The page shows one instance, with a header, Play and Edit buttons, and three tabs under them.
 */
@Composable
private fun InstancePage(s: AppState) {
    // i is read once per composition. The page follows whatever s.inst() returns, not an id passed
    // in.
    val i = s.inst()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopSpace()
        // Tapping the back row sets instOpen to false, the same as the system back handler.
        Row(Modifier.padding(start = 12.dp, top = 6.dp, end = 20.dp).height(44.dp).tap { s.instOpen = false },
            verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.back, 24.dp)
            Txt("Library", Type.bodyMedium.copy(color = T.accent), maxLines = 1)
        }

        Column(Modifier.padding(horizontal = 20.dp)) {
            VSpace(8.dp)
            InstPic(s, i, Modifier.fillMaxWidth().aspectRatio(16f / 9f), 22.dp)
            VSpace(16.dp)
            Txt(i.name, Type.title, maxLines = 2)
            VSpace(4.dp)
            Txt(instLine(s, i), Type.body, maxLines = 1)
            VSpace(16.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                TintButton("Play", { s.playInstance() }, Modifier.weight(1f),
                    kind = BtnKind.Primary, size = BtnSize.Lg, icon = Icons.play)
                // Opens the sheet for editing this instance.
                TintButton(null, { s.sheet = Sheet.EditInstance(i.id) },
                    Modifier.width(64.dp), size = BtnSize.Lg,
                    icon = Icons.edit)
            }

            VSpace(18.dp)
            val tabs = listOf("Content", "Worlds", "Settings")
            // The when block below maps the stored index: 0 is Content, 1 is Worlds, and any other
            // value is Settings.
            Segmented(tabs, s.instTab, { s.instTab = it }, Modifier.fillMaxWidth())
        }

        when (s.instTab) {
            0 -> {
                VSpace(14.dp)
                // Under 380dp of screen width the middle label is shortened, so three segments
                // fit. A 360dp phone shows "Packs", and a 411dp one shows "Resource packs".
                val segs = listOf(
                    "Mods",
                    if (LocalConfiguration.current.screenWidthDp >= 380)
                        "Resource packs" else "Packs",
                    "Shaders",
                )
                Segmented(segs, s.contentSeg, { s.contentSeg = it },
                    Modifier.padding(horizontal = 20.dp).fillMaxWidth(), height = 40.dp)
                // Here too 0 and 1 are matched exactly, and any other index falls to Shaders.
                when (s.contentSeg) {
                    0 -> { VSpace(6.dp); ModsContent(s) }
                    1 -> PacksContent(s)
                    else -> {
                        VSpace(18.dp)
                        ShaderTiles(s)
                        VSpace(14.dp)
                        Txt("Phones use the shader packs Tint comes with. The ones in Discover are made for computers.",
                            Type.body, Modifier.padding(horizontal = 22.dp))
                    }
                }
            }
            1 -> Column(Modifier.padding(horizontal = 20.dp)) {
                VSpace(18.dp)
                WorldsList(s)
            }
            else -> {
                VSpace(18.dp)
                Panel(Modifier.padding(horizontal = 20.dp).fillMaxWidth()) { RenderRow(s) }
                VSpace(12.dp)
                Txt("From the next Play. Touch, frame rate and your name are in Settings, for every instance.",
                    Type.body, Modifier.padding(horizontal = 22.dp))
            }
        }
        Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(tabBarSpace))
    }
}

/** One line under an instance's name: how many mods are on and how many
 *  worlds it has. */
internal fun instLine(s: AppState, one: Inst): String {
    // An instance with no entry in instStats shows zeros rather than failing. count uses "%,d"
    // with grouping and the singular only for exactly 1. So (1, 0) gives "1 mod on · 0 worlds",
    // and 1200 mods gives "1,200 mods on".
    val (mods, worlds) = s.instStats[one.id] ?: (0 to 0)
    return "${count(mods, "mod on", "mods on")} · ${count(worlds, "world", "worlds")}"
}

@Composable
private fun PacksContent(s: AppState) {
    Column(Modifier.padding(horizontal = 20.dp)) {
        VSpace(18.dp)
        // An empty list shows only a hint. The Get more and Add pack buttons below stay available
        // either way.
        if (s.packs.isEmpty()) {
            Txt("No resource packs yet. Get them in Discover.", Type.body)
        } else {
            Panel(Modifier.fillMaxWidth()) {
                Column {
                    s.packs.forEachIndexed { i, pk ->
                        if (i > 0) Hair(Modifier.padding(start = 14.dp))
                        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            NetPic(pk.picture, Modifier.size(48.dp), 13.dp, placeholder = R.drawable.art_3)
                            // Adding 524288, which is half of 2^20, before shifting right by 20
                            // rounds to the nearest MB. 1,572,864 bytes gives 2, 1,048,575 gives
                            // 1, and anything under 524,288 shows 0 MB.
                            Column(Modifier.weight(1f)) {
                                Txt(pk.title, Type.row, maxLines = 2)
                                // Size rounded to the nearest MB.
                                Txt("${if (pk.on) "On" else "Off"} · ${(pk.size + 524288) shr 20} MB",
                                    Type.body, maxLines = 1)
                            }
                            // The 40dp box gives the trash icon a larger hit area. A tap calls
                            // removePack for this row's pack.
                            Box(Modifier.size(40.dp).tap { s.removePack(pk) },
                                contentAlignment = Alignment.Center) { Icon(Icons.trash, 20.dp) }
                            // The switch shows pk.on and passes the new value to setPackOn. The
                            // row redraws from s.packs, not from local state.
                            Switch(pk.on) { s.setPackOn(pk, it) }
                        }
                    }
                }
            }
            VSpace(10.dp)
            Txt("On from the next Play, over Tint's own art. The last one on is on top.",
                Type.body)
        }

        // The launcher sits after the if/else, so it is registered the same way whether or not
        // packs exist. A null uri, as from a cancelled pick, adds nothing.
        VSpace(16.dp)
        // Picks a zip from the device and adds it as a pack.
        val pick = rememberLauncherForActivityResult(
            ActivityResultContracts.GetContent()
        ) { uri -> if (uri != null) s.addPack(uri) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Get more opens Discover on resource packs with a fresh search.
            TintButton("Get more", {
                // Both dq and dqSent are cleared before the tab switch, so Discover opens on
                // resource packs with no search left over.
                s.dtype = "resourcepack"; s.dq = ""; s.dqSent = ""; s.tab = Tab.Discover
            }, Modifier.weight(1f), icon = Icons.discover)
            // The zip MIME type filters what GetContent offers. The chosen uri comes back through
            // the pick callback above.
            TintButton("Add pack", { pick.launch("application/zip") }, Modifier.weight(1f), icon = Icons.plus)
        }
    }
}
