/*
 * Builds the Discover screen in Jetpack Compose: a search field, kind chips and a sort control sit
 * above a catalogue that merges index and HM projects. DiscoverScreen shows horizontal per-kind
 * shelves when the query is blank and the kind is "all", and a filtered two-column grid otherwise.
 * Some kinds also get a remote list that is requested through s.ensureList and read back from
 * s.lists under Lists.key(kinds, query, sort), so fetching, lookup, retry and paging must all
 * build the same key. Typed text lands in s.dq at once, but s.dqSent, the query sent for remote
 * lists, changes only after a pause, a search key press or clearing. Each project renders as a
 * Tile whose bottom control comes from Action according to its Verdict.
 */
package dev.quadavio.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.Lists
import dev.quadavio.app.Project
import dev.quadavio.app.R
import dev.quadavio.app.Sheet
import dev.quadavio.app.Verdict
import kotlinx.coroutines.delay
import kotlin.math.max

// === Discover ======================================================

private val TYPES = listOf("all" to "All", "native-mod" to "Code mods", "mod" to "Content mods", "shader" to "Shaders", "resourcepack" to "Resource packs")
/**
 * Same kinds as TYPES without "all"; the order here is the order of the shelves on screen.
 */
private val SHELVES = listOf("native-mod" to "Code mods", "mod" to "Content mods", "shader" to "Shaders", "resourcepack" to "Resource packs")
/**
 * Kinds whose shelves are topped up from a remote list on top of the local entries.
 */
private val MR_KINDS = setOf("shader", "resourcepack")

// Display name for a project kind; both shader spellings get the same name.
fun kindName(k: String) = when (k) {
    "native-mod" -> "Code mod"
    "mod" -> "Content mod"
    "shader", "shaderpack" -> "Shader pack"
    "resourcepack" -> "Resource pack"
    else -> "Other"
}

/** `t` is a project kind; "shader" also matches the "shaderpack" spelling. */
private fun ofType(t: String): (Project) -> Boolean = { p ->
    if (t == "shader") p.kind == "shader" || p.kind == "shaderpack" else p.kind == t
}

/** Index and HM entries together in the chosen sort order, ties broken by name. */
private fun whole(s: AppState): List<Project> {
    // Either source may still be null before loading and then counts as empty; the two are
    // concatenated without removing duplicates.
    val all = s.index.orEmpty() + s.hm.orEmpty()
    // dsort is the index picked in the Segmented control: 0 Popular (most downloads first), 1 New
    // (latest published first), 2 A–Z; any other value falls back to downloads.
    val order: Comparator<Project> = when (s.dsort) {
        1 -> compareByDescending { it.published }
        2 -> compareBy { it.name.lowercase() }
        else -> compareByDescending { it.downloads }
    }
    // The name tie-break makes equal keys come out in a fixed order, e.g. two projects with 0
    // downloads sort "alpha" before "Beta" because both are lowercased first.
    return all.sortedWith(order.thenBy { it.name.lowercase() })
}

@Composable
fun DiscoverScreen(s: AppState) {
    // Keyed on Unit, so this runs once when the screen enters composition; the retry button
    // instead calls loadIndex(true).
    LaunchedEffect(Unit) { s.loadIndex() }
    // Commit the query after 450 ms without typing.
    LaunchedEffect(s.dq) { delay(450); s.dqSent = s.dq.trim() }
    // Local filtering follows s.dq on every keystroke, while remote lists wait for dqSent.
    // Example: "  Fast  Leaves " gives ["fast", "leaves"].
    val terms = s.dq.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Shelves only for a blank query with no kind filter; any term or chosen kind switches to the
    // grid.
    val shelves = terms.isEmpty() && s.dtype == "all"

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Discover") {
            // The target-instance pill only appears when there is more than one instance to choose
            // from.
            if (s.instances.size > 1)
                InstancePill(s, "Into ${s.inst().name}") { s.sheet = Sheet.PickInstance(true) }
        }

        SearchField(s)
        VSpace(12.dp)

        // Chips scroll sideways; tapping one sets s.dtype, and picking "All" with an empty query
        // brings the shelves back.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((type, label) in TYPES)
                FilterChip(label, s.dtype == type) { s.dtype = type }
        }
        VSpace(12.dp)
        // The labels' order must match the dsort cases in whole(), since the tapped index is
        // stored as the sort.
        Segmented(listOf("Popular", "New", "A\u2013Z"), s.dsort, { s.dsort = it },
            Modifier.padding(horizontal = 20.dp).fillMaxWidth(), height = 40.dp)
        VSpace(6.dp)

        // Index errors show above whatever content follows, with a retry that forces a reload.
        if (s.indexError.isNotEmpty()) { VSpace(12.dp); ErrorNote(s.indexError, retry = { s.loadIndex(true) }) }

        // The loading line shows only while nothing is loaded yet; a reload over an existing index
        // shows no line.
        if (s.index == null && s.indexBusy) { VSpace(30.dp); Txt("Getting the lists\u2026", Type.body, Modifier.padding(horizontal = 22.dp)) }

        when {
            // Nothing loaded yet and no error: the loading line above stands alone.
            s.index == null && s.indexError.isEmpty() -> Unit
            // Reached once the index is loaded, or once an error has been set even with no index.
            shelves -> Shelves(s)
            else -> Grid(s, terms)
        }
        // Bottom space so the last rows can scroll clear of the navigation bar and the tab bar.
        Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(tabBarSpace))
    }
}

@Composable
private fun SearchField(s: AppState) {
    // Local focus state only drives the border colour.
    var focused by remember { mutableStateOf(false) }
    val fm = LocalFocusManager.current
    val shape = Squircle(14.dp)
    Row(Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(50.dp).clip(shape).background(T.sunken)
        .border(1.dp, if (focused) T.accent else T.line, shape).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.search, 20.dp)
        Box(Modifier.weight(1f)) {
            // Input is cut to 80 characters, so longer pasted text is truncated. The search key
            // commits the query at once, skipping the 450 ms wait, and clearing focus drops the
            // keyboard.
            BasicTextField(s.dq, { s.dq = it.take(80) },
                modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
                textStyle = Type.body,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { s.dqSent = s.dq.trim(); fm.clearFocus() }),
                singleLine = true,
                cursorBrush = SolidColor(T.accent)
            )
        }
        if (s.dq.isNotEmpty())
            // Clearing resets both the typed and the committed query, so remote lists go back to
            // the blank query without waiting for the delay.
            Box(Modifier.size(32.dp).tap { s.dq = ""; s.dqSent = "" }, contentAlignment = Alignment.Center) { Icon(Icons.close, 18.dp) }
    }
}

@Composable
private fun FilterChip(label: String, on: Boolean, onClick: () -> Unit) {
    // When off, the border uses the background colour, so it is invisible but the chip keeps the
    // same size in both states.
    Box(Modifier.height(36.dp).clip(CircleShape)
        .background(if (on) T.accentSoft else T.raised)
        .border(1.dp, if (on) T.accent else T.raised, CircleShape)
        .tap(onClick).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Txt(label, Type.bodyMedium.copy(color = if (on) T.accent else T.ink), maxLines = 1)
    }
}

@Composable
private fun ErrorNote(text: String, pad: Dp = 20.dp, retry: () -> Unit) = Panel(Modifier.padding(horizontal = pad).fillMaxWidth()) {
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.info, 22.dp, T.warn)
        Txt(text, Type.body, Modifier.weight(1f))
        TintButton("Try again", retry, Modifier.width(118.dp), size = BtnSize.Sm)
    }
}

@Composable
private fun Shelves(s: AppState) {
    val all = whole(s)
    // The first list error seen; shown once below all shelves.
    var listError: Pair<String, () -> Unit>? = null
    for ((type, label) in SHELVES) {
        // Mutable so the remote items can be appended to the local ones below.
        val rows = all.filter(ofType(type)).toMutableList()
        var total = rows.size.toLong()
        // Shader and resource pack shelves are topped up from the remote list.
        if (type in MR_KINDS) {
            val kinds = listOf(type)
            // Shelves always ask for the blank query; a new sort starts a fresh request under a
            // new key.
            LaunchedEffect(type, s.dsort) { s.ensureList(kinds, "", s.dsort) }
            s.lists[Lists.key(kinds, "", s.dsort)]?.let { l ->
                // At most 12 tiles per shelf.
                rows += l.items.take(max(0, 12 - rows.size))
                // The header count adds the remote list's total to the local count, so it can be
                // far larger than the tiles shown.
                total += l.total
                if (l.error.isNotEmpty() && listError == null) listError = l.error to { s.retryList(kinds, "", s.dsort) }
            }
        }
        // A shelf with nothing to show is skipped entirely, header included.
        if (rows.isEmpty()) continue
        // "%,d" groups digits, e.g. 12345 becomes "12,345"; tapping the header filters by this
        // kind and so switches to the grid.
        SectionTitle(label, "All ${"%,d".format(total)}") { s.dtype = type }
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The cap also applies when local entries alone exceed 12.
            for (p in rows.take(12)) Tile(s, p, Modifier.width(176.dp))
        }
    }
    // At most one list error is shown, below all shelves.
    listError?.let { (t, r) -> VSpace(16.dp); ErrorNote(t, retry = r) }
    // The HM error only shows when no list error does.
    if (listError == null && s.hmError.isNotEmpty()) {
        // The retry clears both hm and hmError before calling loadHm again, the same steps Grid
        // uses.
        VSpace(16.dp); ErrorNote(s.hmError, retry = { s.hm = null; s.hmError = ""; s.loadHm() })
    }
}

@Composable
private fun Grid(s: AppState, terms: List<String>) {
    var rows = whole(s)
    // Applied after sorting, so the sort order carries over.
    if (s.dtype != "all") rows = rows.filter(ofType(s.dtype))
    // Every term must appear somewhere in name, id, summary or authors.
    if (terms.isNotEmpty()) rows = rows.filter { p ->
        listOf(p.name, p.id, p.summary, p.authors).joinToString(" ").lowercase().let { t -> terms.all { it in t } }
    }
    // Remote results are appended below the local matches.
    val list = if (s.dtype == "all" || s.dtype in MR_KINDS) {
        // The remote query uses the committed dqSent, not the live text, so it waits for the pause
        // or the search key.
        val kinds = s.mrKinds(s.dtype)
        val q = s.dqSent
        // A new kind set, query or sort starts a new request under a new key.
        LaunchedEffect(kinds, q, s.dsort) { s.ensureList(kinds, q, s.dsort) }
        // Only the first l.shown remote items are used, and they skip the local term filter; list
        // stays null when no remote list applies or nothing is stored under the key yet.
        s.lists[Lists.key(kinds, q, s.dsort)]?.also { l ->
            rows = rows + l.items.take(l.shown)
        }
    } else null
    VSpace(14.dp)
    Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Pairs up tiles: 5 rows give rows of 2, 2 and 1, and the lone last tile gets a spacer so
        // it keeps half width.
        for (pair in rows.chunked(2))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                for (p in pair) Tile(s, p, Modifier.weight(1f))
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        // While a fetch or an uncommitted query is pending, an empty grid is not yet "no match".
        val quiet = list?.busy == true || s.dqSent != s.dq.trim()
        // "No match." needs an empty grid, nothing pending and no remote error, so it never
        // flashes mid-fetch.
        if (rows.isEmpty() && !quiet && list?.error.isNullOrEmpty()) Txt("No match.", Type.body)

        // A remote list error takes precedence, so at most one error note shows here.
        if (list != null && list.error.isNotEmpty()) {
            val kinds = s.mrKinds(s.dtype)
            ErrorNote(list.error, pad = 0.dp) { s.retryList(kinds, s.dqSent, s.dsort) }
        } else if (s.hmError.isNotEmpty()) {
            ErrorNote(s.hmError, pad = 0.dp) { s.hm = null; s.hmError = ""; s.loadHm() }
        }

        // While a page is loading, the button stays in place but is disabled and says Loading…;
        // without more pages only the text remains.
        if (list != null && list.hasMore(s.dsort)) {
            val kinds = s.mrKinds(s.dtype)
            TintButton(if (list.busy) "Loading\u2026" else "More",
                { s.moreList(kinds, s.dqSent, s.dsort) }, Modifier.fillMaxWidth(), enabled = !list.busy)
        } else if (list?.busy == true) Txt("Loading\u2026", Type.body)
        // A finished A–Z walk that was cut short gets an explanation.
        if (list != null && s.dsort == 2 && list.azCut() && !list.hasMore(2))
            // Shown only for the A–Z sort when the list reports azCut and no further pages remain.
            Txt("A\u2013Z lists the 500 most downloaded. Search to find others.", Type.body)
    }
}

@Composable
private fun Tile(s: AppState, p: Project, modifier: Modifier) {
    // m is set only for a built-in verdict that carries a mod.
    val verdict = s.verdict(p)
    val m = (verdict as? Verdict.Builtin)?.mod
    Panel(modifier) {
        Column(Modifier.padding(12.dp)) {
            // Only this upper block opens the project; the action control sits outside it, so its
            // taps don't also open the page.
            Column(Modifier.fillMaxWidth().tap { s.openProject(p) }) {
                NetPic(p.icon, Modifier.size(56.dp), radius = 14.dp, max = 128,
                    placeholder = R.drawable.art_3, pixelated = p.src.isEmpty())
                VSpace(10.dp)
                Txt(p.name, Type.row.copy(fontSize = Type.bodyMedium.fontSize), maxLines = 1)
                VSpace(2.dp)
                // A built-in mod's own description wins over the project summary.
                Txt(m?.description ?: p.summary, Type.body.copy(color = T.inkDim), Modifier.heightIn(min = 42.dp), maxLines = 2)
                VSpace(6.dp)
                // horimods entries without downloads get no count and no "New".
                val downloadsLabel = if (p.downloads > 0) "\u2b07 %,d".format(p.downloads)
                    else if (p.src != "horimods") "New" else null
                Txt(listOfNotNull(downloadsLabel, p.srcName.ifEmpty { null }).joinToString(" \u00b7 "), Type.caption, maxLines = 1)
            }
            VSpace(10.dp)
            // Tiles always use the small action size.
            Action(s, p, verdict, Modifier.fillMaxWidth(), size = BtnSize.Sm)
        }
    }
}

/** Renders a project's verdict: a built-in toggle, an install button, a link, or a chip. */
@Composable
fun Action(s: AppState, p: Project, v: Verdict, modifier: Modifier, size: BtnSize) {
    val ctx = LocalContext.current
    // Small buttons still take a 40 dp row.
    val h = if (size == BtnSize.Sm) 40.dp else size.h
    when (v) {
        is Verdict.Builtin -> {
            val mod = v.mod
            // Without a mod there is nothing to toggle, so only the chip shows; with one, the
            // switch reflects whether its id is in s.modsOn.
            if (mod == null) {
                Box(modifier.height(h), contentAlignment = Alignment.CenterStart) {
                    Chip("Built in", false)
                }
            } else {
                Row(modifier.height(h), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Chip("Built in", false)
                    Spacer(Modifier.weight(1f))
                    Switch(mod.id in s.modsOn) { s.setMod(mod.id, it) }
                }
            }
        }
        // Link projects are never installed from here; unless already installed, the button opens
        // p.page externally.
        Verdict.Link ->
            if (s.isInstalled(p)) Box(modifier.height(h), contentAlignment = Alignment.CenterStart) {
                Chip("Installed", true)
            }
            else {
                // Small buttons get the shorter label and no icon.
                val lab = if (size == BtnSize.Sm) "CurseForge"
                    else "CurseForge page"
                TintButton(lab, { openUrl(ctx, p.page) }, modifier,
                    size = size, icon = if (size == BtnSize.Sm) null else Icons.link)
            }
        Verdict.Install -> {
            // Progress of a running install, if any; negative means unknown.
            val prog = s.installing[p.id]
            if (s.isInstalled(p)) Box(modifier.height(h), contentAlignment = Alignment.CenterStart) {
                Chip("Installed", true)
            }
            else if (prog != null)
                // Example: 0.42 shows "42%", a negative value shows "Installing…"; the button is
                // disabled with an empty click handler.
                TintButton(prog.takeIf { it >= 0f }?.let { "${(it * 100).toInt()}%" }
                    ?: "Installing\u2026", {}, modifier, kind = BtnKind.Primary, size = size, enabled = false)
            else
                TintButton("Install", { s.install(p) }, modifier,
                    kind = BtnKind.Primary, size = size, icon = Icons.download)
        }
        is Verdict.No -> {
            // The chip text comes from the verdict itself.
            Box(modifier.height(h), contentAlignment = Alignment.CenterStart) {
                Chip(v.chip, false)
            }
        }
    }
}

fun openUrl(ctx: Context, url: String) {
    // Only https links are opened; anything else is silently ignored.
    if (!url.startsWith("https://")) return
    // NEW_TASK lets this start from any Context, and any failure, such as no app to handle the
    // link, is caught and ignored.
    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Throwable) {}
}
