/*
 * Builds the launcher screen from one shared AppState by stacking layers in a Box: the current
 * tab's screen, the bottom tab bar, sheets, a toast and an unpack progress overlay. The tab value
 * picks the screen to show and sets the tab bar highlight, and tapping a tab writes the new value
 * back. The toast shows the toast text and clears it four seconds after toastAt last changed. The
 * overlay appears whenever unpack is non-null and reads that value as a progress fraction.
 */
package dev.quadavio.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.Tab
import kotlinx.coroutines.delay

/**
 * Launcher root: tab content, tab bar, sheets, toast and the unpacking overlay.
 */
@Composable
fun Launcher(s: AppState) {
    Box(Modifier.fillMaxSize().background(T.page)) {
        // Cross-fade between tabs.
        AnimatedContent(
            targetState = s.tab,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = { fadeIn(tween(180)) togetherWith fadeOut(tween(120)) },
            label = "tab"
        ) { tab ->
            Box(Modifier.fillMaxSize()) {
                when (tab) {
                    Tab.Home -> HomeScreen(s)
                    Tab.Play -> PlayScreen(s)
                    Tab.Library -> LibraryScreen(s)
                    Tab.Discover -> DiscoverScreen(s)
                    Tab.Settings -> SettingsScreen(s)
                }
                // Every tab except Home gets StatusScrim drawn over its screen, inside the
                // animated box so the scrim fades in and out with the tab.
                if (tab != Tab.Home) StatusScrim()
            }
        }

        // The bar is drawn after the content and aligned to the bottom, so it sits over the lower
        // part of each screen and does not shrink it.
        TabBar(s, Modifier.align(Alignment.BottomCenter))
        // Sheets layer above the tab bar; toasts above the sheets.
        Sheets(s)
        Toast(s, Modifier.align(Alignment.BottomCenter))

        // Unpacking overlay, shown over everything while unpack is set.
        s.unpack?.let { Unpacking(it) }
    }
}

@Composable
private fun TabBar(state: AppState, modifier: Modifier) {
    // At 0.96 alpha, content scrolling under the bar shows through faintly.
    Column(modifier.fillMaxWidth().background(T.page.copy(alpha = 0.96f))) {
        Hair()
        Row(
            Modifier.fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .height(64.dp).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The order of this list sets the left-to-right order of the tabs.
            val tabs = listOf(
                Tab.Home to Icons.home, Tab.Play to Icons.play,
                Tab.Library to Icons.library,
                Tab.Discover to Icons.discover, Tab.Settings to Icons.settings
            )
            for ((t, icon) in tabs) {
                // This compares against state.tab, which the tap handler below changes, so the
                // highlight moves on the next recomposition.
                val active = state.tab == t
                Column(Modifier.weight(1f).tap {
                    // Re-tapping the Library tab lands on the installation
                    // list, not on a previously-opened installation page.
                    if (state.tab == t && t == Tab.Library) state.instOpen = false
                    state.tab = t
                },
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // Tonal pill behind the icon, accent on the active tab.
                    Box(
                        Modifier.size(56.dp, 30.dp).clip(CircleShape)
                            .background(if (active) T.tabPill else Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(icon, 24.dp, if (active) T.accent else T.ink)
                    }
                    // The label is the enum constant's name as it stands, so renaming a Tab
                    // constant changes the text the user sees.
                    Txt(t.name, Type.caption.copy(color = if (active) T.accent else T.ink),
                        maxLines = 1)
                }
            }
        }
    }
}

@Composable
private fun Toast(state: AppState, modifier: Modifier) {
    val msg = state.toast
    // The timer is keyed on toastAt, not on the text, so a new toastAt restarts the full 4000 ms
    // wait. Reposting text without changing toastAt does not restart it. The effect also runs on
    // first composition and clears toast after 4 s.
    LaunchedEffect(state.toastAt) {
        delay(4000); state.toast = null
    }
    // The 84 dp bottom padding clears the 64 dp tab bar plus some margin, on top of the navigation
    // bar inset.
    AnimatedVisibility(
        msg != null, modifier = modifier
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(bottom = 84.dp),
        enter = fadeIn(tween(160)) + slideInVertically(tween(240)) { it / 2 },
        exit = fadeOut(tween(160)) + slideOutVertically(tween(240)) { it / 2 }
    ) {
        Box(Modifier.padding(horizontal = 20.dp).clip(RoundedCornerShape(999.dp))
            .background(T.raised).padding(horizontal = 18.dp, vertical = 11.dp)) {
            // During the exit animation msg is already null, so the fading pill falls back to an
            // empty string.
            Txt(msg ?: "", Type.bodyMedium, maxLines = 2)
        }
    }
}

@Composable
private fun Unpacking(f: Float) {
    // The empty tap handler keeps taps from reaching the screens below.
    Box(Modifier.fillMaxSize().background(T.page.copy(alpha = 0.92f)).tap { },
        contentAlignment = Alignment.Center) {
        Column(Modifier.padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Txt("tint", Type.pixel(32))
            VSpace(28.dp)
            Txt("Getting the game ready", Type.row)
            VSpace(16.dp)
            Box(Modifier.width(220.dp).height(8.dp).clip(CircleShape).background(T.sunken)) {
                // The bar width is clamped to 0.02..1 of 220 dp. For example, f = 0.005 still
                // draws about 4.4 dp, and any f above 1 fills the track exactly.
                Box(Modifier.fillMaxWidth(f.coerceIn(0.02f, 1f))
                    .height(8.dp).clip(CircleShape).background(T.accent))
            }
            // The text uses the unclamped f and truncates toward zero, so f = 0.999 reads "99%".
            VSpace(10.dp); Txt("${(f * 100).toInt()}%", Type.body)
        }
    }
}
