/*
 * Shows a bottom-sheet overlay driven by AppState.sheet: a dimming scrim, a panel that slides in
 * and can be dragged down, and a body picked by the sheet kind. Sheets keeps the last non-null
 * sheet so the body still draws while the panel animates out. It also shares its drag state with a
 * nested-scroll connection that can clear s.sheet. The form sheets keep their input in remember
 * state and call AppState actions from their buttons, and several buttons move to another sheet
 * just by reassigning s.sheet. readmePlain turns Markdown into plain text for the mod details.
 */
package dev.quadavio.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.Mods
import dev.quadavio.app.Prefs
import dev.quadavio.app.R
import dev.quadavio.app.ServerStatus
import dev.quadavio.app.Sheet
import kotlin.math.roundToInt

@Composable
fun Sheets(s: AppState) {
    val sheet = s.sheet
    // kept lags behind s.sheet on purpose: when s.sheet goes null, the exit animation still needs
    // content, so the old body stays drawn until the panel has slid out.
    val kept = remember { mutableStateOf<Sheet?>(null) }
    if (sheet != null) kept.value = sheet
    val open = sheet != null
    // Enabled only while a sheet is open, so Back closes the sheet instead of leaving the screen,
    // and has no effect otherwise.
    BackHandler(open) { s.sheet = null }

    // Dragging the sheet down dismisses it.
    val drag = remember { mutableFloatStateOf(0f) }
    // live picks how eased follows drag: with a spring (damping 0.9, stiffness 500) when true, and
    // with snap when false, so eased then equals drag at once.
    val live = remember { mutableStateOf(false) }
    val eased by animateFloatAsState(
        drag.floatValue,
        animationSpec = if (live.value) spring(0.9f, 500f) else snap(),
        label = "sheetDrag",
    )

    // Keyed on the sheet, so each newly shown sheet starts at rest.
    LaunchedEffect(sheet) { resetSheet(sheet, live, drag) }

    val density = LocalDensity.current
    // The dismiss distance in pixels, handed to SheetsDragConnection; at density 3 this is 360 px.
    val dismiss = with(density) { 120.dp.toPx() }
    // Rebuilt only when the AppState instance changes; it writes the same remembered drag and live
    // states that drive eased above.
    val nest = remember(s) { SheetsDragConnection(drag, live, dismiss, s) }

    // The scrim fades over 200 ms, and a tap anywhere on it closes the sheet.
    AnimatedVisibility(open, enter = fadeIn(tween(200)), exit = fadeOut(tween(200))) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .tap { s.sheet = null }
        )
    }

    // maxHeight here is measured after the status-bar padding, so cap below is based on the space
    // under the status bar.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.statusBars),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Cap the height and let longer sheets scroll inside, so the input and
        // its Create button stay on screen above the keyboard.
        val nav = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
        // For example, 800 dp of room with a 24 dp navigation bar gives 800 − 28 − 34 − 24 = 714
        // dp.
        val cap = maxHeight - 28.dp - 34.dp - nav
        // The lambdas return the full height, so the panel starts and ends fully below its slot.
        AnimatedVisibility(
            open,
            enter = slideInVertically(spring(0.86f, 420f)) { it },
            exit = slideOutVertically(tween(220)) { it },
        ) {
            // offset comes before clip and background, so the whole rounded panel moves with the
            // drag, and coerceAtLeast(0) stops an upward drag from lifting it. nestedScroll sits
            // outside verticalScroll, so the connection sees scroll deltas around the column's own
            // scrolling.
            Column(
                Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(0, eased.roundToInt().coerceAtLeast(0)) }
                    .clip(Squircle(34.dp))
                    .background(T.surface)
                    .border(1.dp, T.panelHi, Squircle(34.dp))
                    .tap {} // swallow taps so they don't close the sheet
                    .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
                    .padding(horizontal = 20.dp)
                    .padding(top = 10.dp, bottom = 24.dp)
                    .heightIn(max = cap)
                    .nestedScroll(nest)
                    .verticalScroll(rememberScrollState())
            ) {
                // Grab handle, 40 by 5 dp, centred at the top of the panel.
                Box(
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(40.dp, 5.dp)
                        .clip(Squircle(3.dp))
                        .background(T.grab)
                )
                VSpace(18.dp)
                // Reads kept rather than s.sheet, so the body stays during the exit. null only
                // happens before any sheet has been shown.
                when (val v = kept.value) {
                    null -> Unit
                    Sheet.NewWorld -> NewWorld(s)
                    is Sheet.WorldInfo -> WorldInfo(s, v)
                    is Sheet.Rename -> Rename(s, v)
                    is Sheet.DeleteWorld -> DeleteWorld(s, v)
                    is Sheet.ServerInfo -> ServerInfo(s, v)
                    Sheet.AddServer -> AddServer(s)
                    is Sheet.Friend -> FriendWorld(s, v)
                    is Sheet.ModInfo -> ModInfo(s, v)
                    Sheet.Name -> NameSheet(s)
                    Sheet.Notices -> Notices(s)
                    is Sheet.Project -> ProjectSheet(s, v)
                    is Sheet.RemoveWith -> RemoveWithSheet(s, v)
                    is Sheet.PickInstance -> PickInstanceSheet(s, v)
                    Sheet.NewInstance -> NewInstanceSheet(s)
                    is Sheet.EditInstance -> EditInstanceSheet(s, v)
                    is Sheet.DeleteInstance -> DeleteInstanceSheet(s, v)
                    is Sheet.SignIn -> SignInSheet(s, v.tab)
                    is Sheet.Codes -> CodesSheet(s, v.codes)
                    Sheet.Account -> AccountSheet(s)
                    Sheet.DeleteAccount -> DeleteAccountSheet(s)
                }
            }
        }
    }
}

/**
 * Shared sheet header: a heading followed by a fixed 20 dp gap.
 */
@Composable
private fun SheetTitle(title: String) {
    Txt(title, Type.heading)
    VSpace(20.dp)
}

@Composable
private fun NewWorld(s: AppState) {
    // Form state lives only while this branch is composed. Switching to another sheet kind
    // discards it.
    val title = remember { mutableStateOf("My world") }
    val mode = remember { mutableStateOf(0) }
    val seed = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // requestFocus can throw if the requester is not attached yet; a failure just leaves the field
    // unfocused.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    SheetTitle("New world")
    FieldLabel("Name")
    // take(32) truncates pasted text as well as typed text.
    Field(
        title.value, { title.value = it.take(32) },
        Modifier
            .fillMaxWidth()
            .focusRequester(focus),
        options = KeyboardOptions(
            capitalization = KeyboardCapitalization.Sentences,
            imeAction = ImeAction.Next,
        ),
        selectAll = true,
    )
    VSpace(18.dp)
    FieldLabel("Mode")
    Segmented(
        listOf("Survival", "Creative"),
        mode.value,
        { mode.value = it },
        Modifier.fillMaxWidth(),
    )
    VSpace(18.dp)
    FieldLabel("Seed")
    Field(seed.value, { seed.value = it.take(32) }, Modifier.fillMaxWidth())
    VSpace(10.dp)
    Txt("Leave the seed empty for a random world.", Type.body)
    VSpace(24.dp)
    // Segment index 1 is "Creative", so the flag is true only for Creative.
    TintButton(
        "Create",
        { s.create(title.value, seed.value, mode.value == 1) },
        Modifier.fillMaxWidth(),
        BtnKind.Primary, BtnSize.Lg,
    )
}

@Composable
private fun WorldInfo(s: AppState, v: Sheet.WorldInfo) {
    val w = v.world
    Pic(
        Modifier
            .fillMaxWidth()
            .height(180.dp),
        radius = 20.dp, bitmap = s.cover(w), resId = s.art(w),
    )
    VSpace(16.dp)
    Txt(w.title, Type.heading, maxLines = 2)
    Txt("${mode(w)} · ${ago(w.lastPlayed)}", Type.body)
    VSpace(20.dp)
    // The sheet is cleared before play is called.
    TintButton(
        "Play", { s.sheet = null; s.play(w) },
        Modifier.fillMaxWidth(), BtnKind.Primary, BtnSize.Lg,
    )
    VSpace(12.dp)
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Rename and Delete replace the sheet in place rather than stacking on top of it.
        TintButton("Rename", { s.sheet = Sheet.Rename(w) }, Modifier.weight(1f), icon = Icons.edit)
        TintButton(
            "Delete", { s.sheet = Sheet.DeleteWorld(w) },
            Modifier.weight(1f), BtnKind.Danger, icon = Icons.trash,
        )
    }
}

@Composable
private fun Rename(s: AppState, v: Sheet.Rename) {
    val title = remember { mutableStateOf(v.world.title) }
    SheetTitle("Rename world")
    FieldLabel("Name")
    Field(title.value, { title.value = it.take(32) }, Modifier.fillMaxWidth())
    VSpace(24.dp)
    // Disabled while the name is empty or whitespace only.
    TintButton(
        "Save", { s.rename(v.world, title.value) }, Modifier.fillMaxWidth(),
        BtnKind.Primary, BtnSize.Lg, enabled = title.value.isNotBlank(),
    )
}

@Composable
private fun DeleteWorld(s: AppState, v: Sheet.DeleteWorld) {
    SheetTitle("Delete ${v.world.title}?")
    Txt("The world and everything built in it go for good.", Type.body)
    VSpace(24.dp)
    TintButton(
        "Delete world", { s.delete(v.world) }, Modifier.fillMaxWidth(),
        BtnKind.Danger, BtnSize.Lg,
    )
    VSpace(12.dp)
    // Goes back to the info sheet for the same world instead of closing.
    TintButton("Keep it", { s.sheet = Sheet.WorldInfo(v.world) }, Modifier.fillMaxWidth())
}

@Composable
private fun ServerInfo(s: AppState, v: Sheet.ServerInfo) {
    val ctx = LocalContext.current
    val server = v.server
    // Looked up by address. A missing entry falls to the "Checking…" chip below.
    val status = s.status[server.address]

    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerIcon(status, fallbackArt(server.address), 64.dp)
        Column(Modifier.weight(1f)) {
            Txt(server.name, Type.heading, maxLines = 2)
            Txt(server.address, Type.body, maxLines = 1)
        }
    }
    VSpace(16.dp)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        when (status) {
            is ServerStatus.Online -> {
                // "%,d" groups digits for the default locale, so 12345 shows as "12,345 playing"
                // in English.
                Chip(
                    "%,d playing".format(status.players), accent = true,
                    leading = {
                        Box(
                            Modifier
                                .size(6.dp)
                                .clip(Squircle(3.dp))
                                .background(T.ink)
                        )
                    },
                )
                Chip("${status.ms} ms", leading = { Bars(status.ms) })
            }
            is ServerStatus.Offline -> Chip(status.why)
            else -> Chip("Checking…")
        }
        if (!server.own) Chip("No account")
    }
    // Prefer the message the server sent; fall back to the saved description.
    val motd = (status as? ServerStatus.Online)?.motd?.takeIf { it.isNotBlank() }
        ?: server.description.takeIf { it.isNotBlank() }
    if (motd != null) {
        VSpace(16.dp)
        Box(
            Modifier
                .fillMaxWidth()
                .clip(Squircle(14.dp))
                .background(T.sunken)
                .border(1.dp, T.line, Squircle(14.dp))
                .padding(14.dp)
        ) {
            // Pixel font at 13 with body line height, so multi-line messages keep even spacing.
            Txt(motd, Type.pixel(13).copy(lineHeight = Type.body.lineHeight))
        }
    }
    VSpace(20.dp)
    TintButton("Join", { s.join(server.address) }, Modifier.fillMaxWidth(), BtnKind.Primary, BtnSize.Lg)
    VSpace(12.dp)
    TintButton(
        "Invite friends", { share(ctx, s.serverLink(server.address)) },
        Modifier.fillMaxWidth(), icon = Icons.share,
    )
    // Only servers with own set get a Remove button.
    if (server.own) {
        VSpace(12.dp)
        TintButton(
            "Remove", { s.removeServer(server) }, Modifier.fillMaxWidth(),
            BtnKind.Danger, icon = Icons.trash,
        )
    }
}

@Composable
private fun AddServer(s: AppState) {
    val name = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    SheetTitle("Add server")
    FieldLabel("Name")
    Field(name.value, { name.value = it.take(40) }, Modifier.fillMaxWidth())
    VSpace(18.dp)
    FieldLabel("Address")
    Field(
        address.value, { address.value = it.trim().take(100) }, Modifier.fillMaxWidth(),
        options = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
    )
    VSpace(24.dp)
    TintButton(
        "Add", { s.addServer(name.value, address.value) }, Modifier.fillMaxWidth(),
        BtnKind.Primary, BtnSize.Lg, enabled = address.value.isNotBlank(),
    )
}

@Composable
private fun FriendWorld(s: AppState, v: Sheet.Friend) {
    SheetTitle("Join a friend's world")
    Pic(
        Modifier.fillMaxWidth().height(150.dp),
        radius = 20.dp, resId = R.drawable.art_2,
    )
    VSpace(16.dp)
    Txt("Code ${v.code.uppercase()}", Type.row)
    VSpace(6.dp)
    // An invalid or empty stored name is shown as "a guest".
    val me = s.name.takeIf { Prefs.validName(it) }
    Txt("You join as ${me ?: "a guest"}.", Type.body)
    s.notice?.let {
        VSpace(12.dp)
        Txt(it, Type.body.copy(color = T.warn))
    }
    VSpace(20.dp)
    // While finding is true, the button is disabled and relabelled, so joinFriend cannot be called
    // again mid-lookup.
    TintButton(
        if (s.finding) "Finding the world…" else "Join",
        { s.joinFriend(v.code) }, Modifier.fillMaxWidth(),
        BtnKind.Primary, BtnSize.Lg, enabled = !s.finding,
    )
}

@Composable
private fun ModInfo(s: AppState, v: Sheet.ModInfo) {
    val ctx = LocalContext.current
    val m = v.mod
    // Keyed on the mod id, so the icon is loaded once per mod, not on every recomposition.
    val icon = remember(m.id) { Mods.icon(ctx, m.id)?.img() }
    val on = m.id in s.modsOn
    Row(
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Pic(Modifier.size(64.dp), radius = 16.dp, bitmap = icon)
        Column(Modifier.weight(1f)) {
            Txt(m.name, Type.heading, maxLines = 2)
            Txt("Version ${m.version}", Type.body, maxLines = 1)
        }
    }
    VSpace(14.dp)
    Txt(m.description, Type.body)
    VSpace(18.dp)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Txt(if (on) "On" else "Off", Type.row, Modifier.weight(1f))
        Switch(on, { s.setMod(m.id, it) })
    }
    VSpace(16.dp)
    Hair()
    VSpace(14.dp)
    Fact("Made by", m.by)
    Fact("Licence", m.licence)
    Fact("Source", m.source.removePrefix("https://").substringBefore("/tree/").substringBefore("/commit/"))
    if (m.readme.isNotBlank()) {
        VSpace(16.dp)
        Txt("README", Type.row)
        VSpace(8.dp)
        // The 4000-character cap applies after the Markdown has been stripped.
        Txt(readmePlain(m.readme).take(4000), Type.body)
    }
}

/**
 * Works line by line, so the ^ anchors match each line start. For example, "## **Setup**" becomes
 * "Setup", and "- see [docs](x)" becomes "• see docs". The bold and code markers are removed
 * before the list check, and "**x" is not read as a list item because a space must follow the
 * marker. Finally, runs of three or more newlines shrink to one blank line.
 */
private fun readmePlain(md: String): String = md
    .lines()
    // Image lines cannot be shown as text, so drop them.
    .filterNot { it.trimStart().startsWith("![") || it.trimStart().startsWith("<img") }
    .joinToString("\n") { line ->
        line.replace(Regex("^#+\\s*"), "")
            .replace(Regex("\\*\\*|__|`"), "")
            .replace(Regex("\\[([^\\]]+)]\\([^)]+\\)"), "$1")
            .replace(Regex("^\\s*[-*]\\s+"), "• ")
    }
    .replace(Regex("\n{3,}"), "\n\n")
    .trim()

@Composable
private fun Fact(label: String, value: String) {
    // Blank values draw nothing, so a missing licence or author leaves no empty row.
    if (value.isBlank()) return
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Txt(label, Type.bodyMedium, Modifier.width(96.dp))
        Txt(value, Type.body, Modifier.weight(1f))
    }
}

@Composable
private fun NameSheet(s: AppState) {
    val name = remember { mutableStateOf(s.name) }
    // Empty counts as valid, matching the hint that the game then picks a name; otherwise
    // Prefs.validName decides.
    val valid = name.value.isEmpty() || Prefs.validName(name.value)
    SheetTitle("Your name")
    FieldLabel("Name")
    Field(
        name.value,
        { name.value = it.filter { c -> c.isLetterOrDigit() || c == '_' }.take(16) },
        Modifier.fillMaxWidth(),
        options = KeyboardOptions(
            capitalization = KeyboardCapitalization.None,
            autoCorrectEnabled = false,
            imeAction = ImeAction.Done,
        ),
    )
    VSpace(10.dp)
    // The longer hint shows only while the input is valid, and an invalid name turns the text to
    // the warning colour.
    Txt(
        if (valid) "3 to 16 letters, numbers or _. Empty: the game picks one."
        else "3 to 16 letters, numbers or _.",
        Type.body.copy(color = if (valid) T.ink else T.warn),
    )
    VSpace(24.dp)
    // Saves and then closes the sheet.
    TintButton(
        "Save", { s.changeName(name.value); s.sheet = null }, Modifier.fillMaxWidth(),
        BtnKind.Primary, BtnSize.Lg, enabled = valid,
    )
}

@Composable
private fun Notices(s: AppState) {
    SheetTitle("Notices")
    // Notices text is cut to 60000 characters before display.
    Txt(s.notices().take(60000), Type.caption)
}
