/*
 * Turns a press and the drag that follows along a track of width w into integers from min to max.
 * Each new value goes out through change with a haptic tick. Reading current and change through
 * State lets the handler see later values.
 */
package dev.quadavio.app.ui

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.roundToInt

/**
 * 轨道点击 + 拖动。
 */
internal class SliderPointerInput(
    private val min: Int, private val w: Float, private val max: Int,
    private val view: View,
    private val current: State<Int>, private val change: State<(Int) -> Unit>,
) : PointerInputEventHandler {
    private fun pick(x: Float) {
        // x is clamped to the track: with min 0, max 10 and w 200, x = 130 gives 6.5, which rounds
        // to 7; x past w gives 10.
        val picked = (min + (x / w).coerceIn(0f, 1f) * (max - min)).roundToInt()
        if (picked != current.value) { view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); change.value(picked) }
    }
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val d = awaitFirstDown()
            pick(d.position.x)
            var drag = awaitPointerEvent()
            // The loop ends once the first pointer lifts or no change arrives; each move is
            // consumed so that parents do not also react.
            while (drag.changes.firstOrNull()?.pressed == true) {
                val c = drag.changes.first()
                pick(c.position.x)
                c.consume()
                drag = awaitPointerEvent()
            }
        }
    }
}
