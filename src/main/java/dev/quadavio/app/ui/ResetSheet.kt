/*
 * Clears the spring-back flag and the drag offset when a non-null sheet is given; a null sheet
 * leaves both unchanged.
 */
package dev.quadavio.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import dev.quadavio.app.Sheet

/**
 * sheet 变化时（在随 sheet 重启的协程里）重置回弹标记与下拉位移。
 */
internal fun resetSheet(sheet: Sheet?, live: MutableState<Boolean>, drag: MutableFloatState) {
    if (sheet != null) { live.value = false; drag.floatValue = 0f /* 新 sheet 自己的值 */ }
}
