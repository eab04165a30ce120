/*
 * Links a list's nested scrolling to a shared sheet drag offset. Upward scroll first shrinks the
 * offset, and leftover user pull-down grows it. A fling either closes the sheet through AppState
 * or sets live and zeroes the offset.
 */
package dev.quadavio.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import dev.quadavio.app.AppState
import kotlin.math.max

/**
 * 面板内列表的嵌套滚动：面板已被下拉时，上滑先收回面板位移；
 * 列表到顶后剩余的用户下拉位移交给面板；松手时超过 closeAt 或速度够大则关闭，否则回弹。
 */
internal class SheetsDragConnection(
    private val drag: MutableFloatState,
    private val live: MutableState<Boolean>,
    private val closeAt: Float,
    private val state: AppState,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        if (available.y < 0f && drag.floatValue > 0f) {
            // max keeps the offset from going below zero: with 30 px dragged and a 50 px upward
            // swipe (y = -50), c = -30, so only 30 px is consumed.
            val c = max(available.y, -drag.floatValue)
            live.value = false; drag.floatValue += c
            return Offset(0f, c)
        }
        return Offset.Zero
    }
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only user input, not fling momentum, grows the offset, and only by what the list left
        // over at its top.
        if (available.y > 0f && source == NestedScrollSource.UserInput) {
            live.value = false; drag.floatValue += available.y
            return Offset(0f, available.y)
        }
        return Offset.Zero
    }
    override suspend fun onPreFling(available: Velocity): Velocity {
        if (drag.floatValue <= 0f) return Velocity.Zero
        // The sheet closes past closeAt or when flung down faster than 1800; both branches return
        // the full velocity, so the list itself does not fling.
        return if (drag.floatValue > closeAt || available.y > 1800f) {
            state.sheet = null
            available
        } else { live.value = true; drag.floatValue = 0f; available }
    }
}
