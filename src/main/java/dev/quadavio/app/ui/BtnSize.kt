package dev.quadavio.app.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Button sizes: height, edge under the face, corner radius, icon size and label size (sp). */
enum class BtnSize(val h: Dp, val edge: Dp, val r: Dp, val icon: Dp, val label: Int) {
    Sm(36.dp, 3.dp, 11.dp, 16.dp, 11),
    Md(50.dp, 4.dp, 14.dp, 20.dp, 13),
    Lg(60.dp, 5.dp, 17.dp, 22.dp, 15),
}
