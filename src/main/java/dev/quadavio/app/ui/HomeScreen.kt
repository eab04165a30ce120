/*
 * Draws the Home tab from AppState: a 4:3 header with the current instance's art faded into the
 * page, its name and a Play button, then the optional notice and update panels and a list of kept
 * invites. The screen keeps no state of its own besides its scroll position. Every tap writes back
 * to AppState, either by setting fields such as s.sheet, s.notice, s.tab and s.playSeg or by
 * calling its methods. Invite rows go through reopen, which first switches to the Play tab and its
 * matching segment and then opens a sheet.
 */
package dev.quadavio.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.Invite
import dev.quadavio.app.Server
import dev.quadavio.app.Sheet
import dev.quadavio.app.Tab

// ── Home ───────────────────────────────────────────────────────────────

/** The current instance's art and Play, then what the app has to say: a notice, an update, invites. */
@Composable
fun HomeScreen(s: AppState) {
    // The current instance; its name and picture feed the header, the pill and the title lines
    // below.
    val i = s.inst()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The header keeps a 4:3 box at any width. The art, the fade, the pill and the wordmark
        // are stacked in it, each drawn over the ones before.
        Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f)) {
            InstPic(s, i, Modifier.fillMaxSize(), 0.dp)
            // Fades the art into the page under it.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                0.55f to Color.Transparent, 1f to T.page)))
            // Status bar insets come first, so the pill sits below the status bar rather than
            // under it.
            Box(Modifier.windowInsetsPadding(WindowInsets.statusBars).padding(16.dp)) {
                // Tapping the pill opens the instance picker by setting s.sheet.
                InstancePill(s, i.name) { s.sheet = Sheet.PickInstance(false) }
            }
            Txt("tint", Type.pixel(32), Modifier.align(Alignment.BottomStart).padding(20.dp))
        }
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column {
                Txt(i.name, Type.title, maxLines = 2)
                Txt(instLine(s, i), Type.body, maxLines = 1)
            }
            TintButton("Play", { s.playInstance() }, Modifier.fillMaxWidth(),
                kind = BtnKind.Primary, size = BtnSize.Lg, icon = Icons.play)
            // Play goes on with the last-played world, or makes the first one.
            Txt(s.worlds.firstOrNull()?.let { "Goes on with ${it.title}." } ?: "Makes your first world.",
                Type.body.copy(color = T.inkDim), maxLines = 1)
            // Closing the notice clears s.notice, which drops the panel on the next recomposition.
            s.notice?.let { Notice(it) { s.notice = null } }
            s.update?.let { u ->
                Panel(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Txt("Tint ${u.version} is out", Type.row)
                        // Bytes rounded to the nearest whole MiB. Adding half a MiB (524288)
                        // before shifting right by 20 bits rounds instead of truncating, so
                        // 1,572,864 bytes (1.5 MiB) becomes 2,097,152 and shows as 2 MB.
                        Txt("${(u.size + 524288) shr 20} MB", Type.body)
                        VSpace(12.dp)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            TintButton("Get", { s.getUpdate(u) }, Modifier.weight(1f),
                                kind = BtnKind.Primary, size = BtnSize.Sm, icon = Icons.download)
                            // Not now hands the update to s.dismissUpdate; the panel is only drawn
                            // while s.update is non-null.
                            TintButton("Not now", { s.dismissUpdate(u) }, Modifier.weight(1f), size = BtnSize.Sm)
                        }
                    }
                }
            }
        }
        // The whole Invites section, title included, is left out when there are no invites.
        if (s.invites.isNotEmpty()) {
            SectionTitle("Invites")
            Panel(Modifier.padding(horizontal = 20.dp).fillMaxWidth()) {
                Column {
                    // A hairline goes before every row but the first, so n invites get n − 1
                    // separators.
                    s.invites.forEachIndexed { n, inv ->
                        if (n > 0) Hair(Modifier.padding(start = 14.dp))
                        InviteRow(s, inv)
                    }
                }
            }
        }
        // Bottom padding for the navigation bar plus tabBarSpace, so the last panel can scroll
        // clear of the tab bar.
        Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(tabBarSpace))
    }
}

@Composable
private fun Notice(text: String, close: () -> Unit) = Panel(Modifier.fillMaxWidth()) {
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.info, 22.dp, T.warn)
        Txt(text, Type.body, Modifier.weight(1f))
        Box(Modifier.size(32.dp).tap(close), contentAlignment = Alignment.Center) { Icon(Icons.close, 18.dp) }
    }
}

/** A kept invite: a friend's world or a server; tapping opens it again on Play. */
@Composable
private fun InviteRow(s: AppState, inv: Invite) {
    // A server invite shows the saved server whose address matches, ignoring case. With no match,
    // a Server is built from the address alone, which also serves as its name. A world invite has
    // no server, so this stays null.
    val server = inv.server?.let { a -> s.servers.firstOrNull { it.address.equals(a, true) } ?: Server(a, a, "", emptyList()) }
    Row(Modifier.fillMaxWidth().tap { reopen(s, inv.world, server) }.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (server != null) ServerIcon(s.status[server.address], fallbackArt(server.address), 48.dp)
        else Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { Icon(Icons.friends, 26.dp) }
        Column(Modifier.weight(1f)) {
            Txt(server?.name ?: "Friend's world", Type.row, maxLines = 1)
            // Server rows show the address and world rows show the code upper-cased, e.g. world
            // "ab12" reads "Code AB12 · 3 h ago". orEmpty keeps a null world from printing as
            // "null".
            Txt("${server?.address ?: "Code ${inv.world.orEmpty().uppercase()}"} · ${ago(inv.at)}", Type.body, maxLines = 1)
        }
        Icon(Icons.chev, 18.dp, T.inkDim)
    }
}

/**
 * Switches to the Play tab and picks the segment that PlayScreen maps to the pane (2 is Friends, 1
 * is Servers), then opens the matching sheet. A world code wins over a server; with neither, only
 * the tab changes.
 */
private fun reopen(s: AppState, world: String?, server: Server?) {
    s.tab = Tab.Play
    if (world != null) {
        s.playSeg = 2
        s.sheet = Sheet.Friend(world)
    } else if (server != null) {
        s.playSeg = 1
        // Pings only when no status is held for the address, so a known result is shown at once
        // instead of being fetched again.
        if (s.status[server.address] == null) s.ping(server.address)
        s.sheet = Sheet.ServerInfo(server)
    }
}
