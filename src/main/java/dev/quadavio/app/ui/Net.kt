/*
 * Shows a remote bitmap: a cached copy appears immediately, otherwise it is fetched on the IO
 * dispatcher while the placeholder is shown.
 */
package dev.quadavio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 远端位图片：先取缓存（同步、秒出），后台协程拉网。
 */
@Composable
fun NetPic(url: String, modifier: Modifier, radius: Dp = 14.dp, max: Int = 160, placeholder: Int? = null, pixelated: Boolean = false) {
    // Keyed on url and max, so a change restarts the producer; the first value is used only on
    // first composition, so the cache is read again inside.
    val bmp by produceState(NetImages.cached(url, max), url, max) {
        value = NetImages.cached(url, max)
        if (value == null && url.isNotEmpty()) {
            value = withContext(Dispatchers.IO) { NetImages.load(url, max) }
        }
    }
    // The placeholder is passed only while no bitmap exists.
    Pic(modifier, radius, bmp, if (bmp == null) placeholder else null, pixelated)
}
