/*
 * Draws the Play tab: a segmented control over three panes, chosen by s.playSeg, where 0 is
 * worlds, 1 is servers and any other value is friends. HomeScreen's reopen sets the same index.
 * The worlds and servers panes open sheets by setting s.sheet, and the servers pane reads ping
 * results from s.status, keyed by address. The friends pane keeps its own text field state and
 * parses it with Room.code on every recomposition; Find world is only enabled when that gives a
 * code.
 */
package dev.quadavio.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.Room
import dev.quadavio.app.ServerStatus
import dev.quadavio.app.Sheet

// ── Play ───────────────────────────────────────────────────────────────

/** Worlds, Servers and Friends, one at a time by [AppState.playSeg]. */
@Composable
fun PlayScreen(s: AppState) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Play")
        // The selected segment is s.playSeg itself, so other screens can pick a pane by setting
        // it.
        Segmented(listOf("Worlds", "Servers", "Friends"), s.playSeg, { s.playSeg = it },
            Modifier.padding(horizontal = 20.dp).fillMaxWidth())
        VSpace(18.dp)
        Column(Modifier.padding(horizontal = 20.dp)) {
            // Any value other than 0 or 1 shows Friends.
            when (s.playSeg) {
                0 -> WorldsList(s)
                1 -> ServersList(s)
                else -> Friends(s)
            }
        }
        Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(tabBarSpace))
    }
}

/** The current instance's worlds, newest first, and New world. */
@Composable
fun WorldsList(s: AppState) {
    // With no worlds, this hint replaces the list; New world below shows either way.
    if (s.worlds.isEmpty()) {
        Txt("No worlds yet. Make one and it shows here.", Type.body)
    } else {
        Panel(Modifier.fillMaxWidth()) {
            Column {
                // Each row opens that world's sheet, and the hairline skips the first row.
                s.worlds.forEachIndexed { i, w ->
                    if (i > 0) Hair(Modifier.padding(start = 14.dp))
                    Row(Modifier.fillMaxWidth().tap { s.sheet = Sheet.WorldInfo(w) }.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // An 80×45 (16:9) thumbnail, passed the world's cover image and s.art(w)
                        // as its drawable resource.
                        Pic(Modifier.size(80.dp, 45.dp), 11.dp, s.cover(w), s.art(w))
                        Column(Modifier.weight(1f)) {
                            Txt(w.title, Type.row, maxLines = 1)
                            // E.g. a survival world last played 90 minutes ago reads "Survival · 1
                            // h ago", since ago divides whole minutes by 60.
                            Txt("${mode(w)} · ${ago(w.lastPlayed)}", Type.body, maxLines = 1)
                        }
                        Icon(Icons.chev, 18.dp, T.inkDim)
                    }
                }
            }
        }
    }
    VSpace(14.dp)
    TintButton("New world", { s.sheet = Sheet.NewWorld }, Modifier.fillMaxWidth(), icon = Icons.plus)
}

@Composable
private fun ServersList(s: AppState) {
    Panel(Modifier.fillMaxWidth()) {
        Column {
            s.servers.forEachIndexed { i, sv ->
                if (i > 0) Hair(Modifier.padding(start = 14.dp))
                // No entry in s.status yet means no ping result, shown as "Checking…".
                val st = s.status[sv.address]
                Row(Modifier.fillMaxWidth().tap { s.sheet = Sheet.ServerInfo(sv) }.padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    ServerIcon(st, fallbackArt(sv.address), 48.dp)
                    Column(Modifier.weight(1f)) {
                        Txt(sv.name, Type.row, maxLines = 1)
                        // %,d groups digits by locale, so 1234 of 2000 prints as "1,234 of 2,000
                        // playing" in English locales.
                        Txt(when (st) {
                            is ServerStatus.Online -> "%,d of %,d playing".format(st.players, st.max)
                            is ServerStatus.Offline -> st.why
                            else -> "Checking…"
                        }, Type.body, maxLines = 1)
                    }
                    // Bars gets the ping time only for online servers and null otherwise.
                    Bars((st as? ServerStatus.Online)?.ms)
                }
            }
        }
    }
    VSpace(14.dp)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TintButton("Add server", { s.sheet = Sheet.AddServer }, Modifier.weight(1f), icon = Icons.plus)
        // An icon-only button that asks AppState to ping every server.
        TintButton(null, { s.pingAll() }, Modifier.width(64.dp), icon = Icons.refresh)
    }
}

/** A friend's world by its code or shared link. */
@Composable
private fun Friends(s: AppState) {
    // The typed text lives only in this composable. Leaving the Friends segment drops it, and
    // coming back starts empty.
    val text = remember { mutableStateOf("") }
    // Parsed on every recomposition; a null code disables Find world.
    val code = Room.code(text.value)
    Panel(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Txt("Join a friend's world", Type.row)
            Txt("Paste the code or link your friend sent.", Type.body)
            VSpace(14.dp)
            // Input, pasted text included, is cut to 200 characters.
            Field(text.value, { text.value = it.take(200) }, Modifier.fillMaxWidth(), mono = true,
                options = KeyboardOptions(keyboardType = KeyboardType.Uri))
            VSpace(12.dp)
            // The click checks for a code as well, so it does nothing when code is null.
            TintButton("Find world", { code?.let { s.sheet = Sheet.Friend(it) } }, Modifier.fillMaxWidth(),
                kind = BtnKind.Primary, icon = Icons.friends, enabled = code != null)
        }
    }
    VSpace(14.dp)
    // The whole row is the tap target and opens the rules through s.openRules.
    Row(Modifier.fillMaxWidth().tap { s.openRules() }.padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.link, 20.dp, T.accent)
        Txt("Rules for playing together", Type.bodyMedium.copy(color = T.accent))
    }
}
