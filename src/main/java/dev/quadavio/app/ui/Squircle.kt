package dev.quadavio.app.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin

/**
 * Shape whose corners are quarter arcs of a superellipse (|x|^4 + |y|^4 = r^4),
 * giving a smooth "squircle" outline. The radius is scaled by 1.3 and clamped
 * to half of the shorter side. `top`/`bottom` choose whether the top and bottom
 * corners are rounded; unrounded corners stay square.
 */
class Squircle(
    private val radius: Dp,
    private val top: Boolean = true,
    private val bottom: Boolean = true,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        val smoothing = 1.3f
        val radiusPx = with(density) { radius.toPx() } * smoothing
        val halfMinSide = minOf(size.width, size.height) / 2f
        // Clamping to half the shorter side keeps opposite corners from overlapping. For example,
        // 16dp at density 2 gives 41.6px, which is cut to 30px on a 60px-tall box.
        val actualRadius = minOf(radiusPx, halfMinSide)

        val path = Path()
        // Each corner is drawn as n+1 points, giving 20 straight segments of 4.5 degrees each.
        val n = 20

        val w = size.width
        val h = size.height

        val tr = if (top) actualRadius else 0f
        val br = if (bottom) actualRadius else 0f

        // Top right corner
        if (tr > 0f) {
            // Corners are traced clockwise from the top edge, and each arc's first point joins the
            // previous one with a straight side.
            corner(n, path, w - tr, tr, -PI / 2, tr)
        } else {
            path.moveTo(w, 0f)
        }
        // Bottom right corner
        if (br > 0f) {
            corner(n, path, w - br, h - br, 0.0, br)
        } else {
            path.lineTo(w, h)
        }
        // Bottom left corner
        if (br > 0f) {
            corner(n, path, br, h - br, PI / 2, br)
        } else {
            path.lineTo(0f, h)
        }
        // Top left corner
        if (tr > 0f) {
            corner(n, path, tr, tr, PI, tr)
        } else {
            path.lineTo(0f, 0f)
        }

        path.close()
        return Outline.Generic(path)
    }

    /** Appends one quarter-superellipse arc of radius [r] centred at ([cx], [cy]). */
    private fun corner(
        n: Int,
        path: Path,
        cx: Float,
        cy: Float,
        start: Double,
        r: Float,
    ) {
        for (i in 0..n) {
            val theta = start + i * (PI / 2) / n
            val costh = cos(theta)
            val sinth = sin(theta)
            // Taking the square root of cos and sin makes x^4 + y^4 = r^4. At 45 degrees the point
            // sits 0.84r out on each axis instead of a circle's 0.71r.
            val x = cx + r * (sign(costh) * abs(costh).pow(0.5)).toFloat()
            val y = cy + r * (sign(sinth) * abs(sinth).pow(0.5)).toFloat()
            // Only the first point of the path moves. Later corners start with lineTo so the
            // straight edges between them get drawn.
            if (i == 0 && path.isEmpty) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
    }
}
