/*
 * Builds the settings page as one scrolling column of grouped rows, each reading its value from
 * the shared AppState and writing changes back through that state's change methods or by setting
 * its sheet field. Rows that open something only set s.sheet or call an AppState method and draw
 * nothing themselves. Group wraps rows in a padded panel, and NavRow, Line and SliderLine are the
 * three row shapes, with inset hairlines between rows. The closing spacer is as tall as the
 * navigation bar plus tabBarSpace, so the version line can scroll clear of both.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.quadavio.app.AppState
import dev.quadavio.app.BuildConfig
import dev.quadavio.app.Sheet

// ── Settings ───────────────────────────────────────────────────────────

/** Name and account, then the game's settings for every instance, then notices and the version. */
@Composable
fun SettingsScreen(s: AppState) {
    // The scroll state is remembered, so the scroll position survives recomposition when a setting
    // changes.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("Settings")
        Group {
            // An empty name shows as "Not set"; any other name shows as it is.
            NavRow("Name", s.name.ifEmpty { "Not set" }) { s.sheet = Sheet.Name }
            Hair(Modifier.padding(start = 14.dp))
            // A signed-in account shows its shownName and opens the Account sheet; with no account
            // the row offers sign-in, opening SignIn(0).
            if (s.acct != null) NavRow("Account", s.shownName()) { s.sheet = Sheet.Account }
            else NavRow("Account", "Sign in") { s.sheet = Sheet.SignIn(0) }
        }

        SectionTitle("Game")
        Group {
            Line("Frame rate", "Higher is smoother, lower saves battery.") {
                // Only an fps of 30 selects the first segment, and any other value selects the
                // second; tapping index 0 stores 30 and index 1 stores 60.
                Segmented(listOf("30", "60"), if (s.fps == 30) 0 else 1,
                    { s.changeFps(if (it == 0) 30 else 60) }, Modifier.width(120.dp), height = 40.dp)
            }
            Hair(Modifier.padding(start = 14.dp))
            Line("Tap action", "A quick tap hits or uses what you aim at.") {
                Switch(s.tapAct) { s.changeTapAct(it) }
            }
            Hair(Modifier.padding(start = 14.dp))
            Line("Reports", "Sends crash and session reports to help fix Tint.") {
                Switch(s.reports) { s.changeReports(it) }
            }
        }

        SectionTitle("Touch")
        Group {
            // Size runs from 50 to 200 and opacity from 10 to 100, both shown with a percent sign
            // by SliderLine.
            SliderLine("Button size", s.buttonSize, 50, 200) { s.changeButtonSize(it) }
            Hair(Modifier.padding(start = 14.dp))
            SliderLine("Button opacity", s.buttonOpacity, 10, 100) { s.changeButtonOpacity(it) }
        }
        VSpace(12.dp)
        Row(Modifier.padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TintButton("Touch editor", { s.editTouch() }, Modifier.weight(1f), icon = Icons.edit)
            TintButton("Touch settings", { s.touchSettings() }, Modifier.weight(1f), icon = Icons.settings)
        }

        SectionTitle("About")
        Group {
            NavRow("Notices", "") { s.sheet = Sheet.Notices }
            Hair(Modifier.padding(start = 14.dp))
            NavRow("Rules", "") { s.openRules() }
        }
        VSpace(12.dp)
        Txt("Tint ${BuildConfig.VERSION_NAME}", Type.body.copy(color = T.inkDim),
            Modifier.padding(horizontal = 22.dp))
        // The navigation bar insets add to the fixed tabBarSpace height, so the last line is not
        // hidden under either on any device.
        Spacer(Modifier.windowInsetsPadding(WindowInsets.navigationBars).height(tabBarSpace))
    }
}

@Composable
private fun Group(content: @Composable () -> Unit) = Panel(Modifier.padding(horizontal = 20.dp).fillMaxWidth()) {
    Column { content() }
}

/** A row that opens something: label, current value, chevron. */
@Composable
private fun NavRow(label: String, value: String, onClick: () -> Unit) {
    // The tap modifier comes before the padding, so the padding is part of the touch area.
    Row(Modifier.fillMaxWidth().tap(onClick).padding(horizontal = 14.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes the free width, which pushes the value and chevron to the right
        // edge; a long label is cut to one line.
        Txt(label, Type.row, Modifier.weight(1f), maxLines = 1)
        Txt(value, Type.body.copy(color = T.inkDim), maxLines = 1)
        Icon(Icons.chev, 18.dp, T.inkDim)
    }
}

/** A setting with a line of help and its control on the right. */
@Composable
private fun Line(label: String, help: String, control: @Composable () -> Unit) {
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // The weight keeps the control at its own size on the right; the help text has no line
        // limit, so it wraps under the label.
        Column(Modifier.weight(1f)) {
            Txt(label, Type.row, maxLines = 1)
            Txt(help, Type.body.copy(color = T.inkDim))
        }
        control()
    }
}

/** A percentage setting on a slider. */
@Composable
private fun SliderLine(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt(label, Type.row, Modifier.weight(1f), maxLines = 1)
            // The raw value gets a percent sign, so a button size of 120 reads "120%".
            Txt("$value%", Type.bodyMedium, maxLines = 1)
        }
        VSpace(8.dp)
        Slider(value, min, max, onChange)
    }
}
