package dev.quadavio.app.ui

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.quadavio.app.R
import dev.quadavio.app.ServerStatus
import dev.quadavio.app.World
import java.text.DateFormat
import java.util.Date

/** Room left under a tab's content for the tab bar (64 dp) and a gap. */
val tabBarSpace = 88.dp

/** Space for the status bar at the top of a screen. */
@Composable
fun TopSpace() = Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))

/** A screen's title under the status bar, with an optional [trailing] piece on its right. */
@Composable
fun ScreenTitle(text: String, trailing: (@Composable () -> Unit)? = null) {
    TopSpace()
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 16.dp)
        .heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
        Txt(text, Type.title, Modifier.weight(1f), maxLines = 1)
        trailing?.invoke()
    }
}

/** Shade behind the status bar, so content scrolled under it stays out of the way. */
@Composable
fun StatusScrim() {
    Box(Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars)
        .background(T.page.copy(alpha = 0.92f)))
}

/** Built-in art for a server, picked by its address so a server keeps its picture. */
@DrawableRes
fun fallbackArt(address: String): Int {
    val set = listOf(R.drawable.art_1, R.drawable.art_2, R.drawable.art_3, R.drawable.art_hero)
    return set[Math.floorMod(address.lowercase().hashCode(), set.size)]
}

/** The server's own icon once a ping brought one, else [fallback]. */
@Composable
fun ServerIcon(status: ServerStatus?, @DrawableRes fallback: Int, size: Dp) {
    val icon = (status as? ServerStatus.Online)?.icon
    if (icon != null) Pic(Modifier.size(size), size / 4, icon.img(), pixelated = true)
    else Pic(Modifier.size(size), size / 4, resId = fallback)
}

fun mode(w: World): String = if (w.creative) "Creative" else "Survival"

/** How long ago [time] (ms) was: "Just now", "5 min ago", "3 h ago", "Yesterday", "4 days ago", else the date. */
fun ago(time: Long): String {
    val min = (System.currentTimeMillis() - time) / 60_000
    return when {
        min < 1 -> "Just now"
        min < 60 -> "$min min ago"
        min < 24 * 60 -> "${min / 60} h ago"
        min < 48 * 60 -> "Yesterday"
        min < 30 * 24 * 60 -> "${min / (24 * 60)} days ago"
        else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(time))
    }
}

/** Offers [text] to the apps that can send it; nothing happens when none can. */
fun share(context: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    runCatching {
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** A whole-number slider from [min] to [max]; tap or drag along the track. */
@Composable
fun Slider(value: Int, min: Int, max: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier) {
    val view = LocalView.current
    val current = rememberUpdatedState(value)
    val change = rememberUpdatedState(onChange)
    BoxWithConstraints(modifier.fillMaxWidth().height(32.dp), contentAlignment = Alignment.CenterStart) {
        val w = constraints.maxWidth.toFloat()
        val f = ((value - min).toFloat() / (max - min)).coerceIn(0f, 1f)
        Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(T.sunken)) {
            Box(Modifier.fillMaxWidth(f).height(6.dp).clip(CircleShape).background(T.accent))
        }
        Box(Modifier.offset(x = (maxWidth - 24.dp) * f).size(24.dp).clip(CircleShape).background(T.ink))
        // On top, so the whole track takes taps and drags.
        Box(Modifier.matchParentSize().pointerInput(min to max, w,
            SliderPointerInput(min, w, max, view, current, change)))
    }
}
