package dev.quadavio.app

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * An opaque full-screen window laid over the activity while the game boots: the tint mark,
 * three little cubes bouncing in turn, a progress track and a status line.
 */
class LoadingCover(private val activity: Activity) {

    private var view: CoverView? = null

    fun show() {
        // Calling this again while the cover is up does nothing; only one cover window exists per
        // instance.
        if (view != null) return
        val v = CoverView(activity)
        // A plain application window over the activity: fullscreen, laid out past the screen
        // limits, and never taking touches or focus.
        val lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.OPAQUE,
        )
        // The window requests landscape on its own, so the cover rotates the screen even while the
        // activity is portrait.
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        lp.windowAnimations = 0 // an instant appearance/disappearance, not a fade
        lp.title = "Tint loading"
        // Lay out into the cutout area on the short edges (API 28+).
        if (Build.VERSION.SDK_INT >= 28) lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // If addView throws, the failure is swallowed and view stays null, so showing stays false
        // and a later show() tries again.
        runCatching {
            activity.windowManager.addView(v, lp)
            view = v
        }
    }

    fun hide() {
        val v = view ?: return
        // Cleared before removal, so even if removeViewImmediate throws the cover counts as hidden
        // and show() can add a fresh one.
        view = null
        runCatching { activity.windowManager.removeViewImmediate(v) }
    }

    val showing: Boolean get() = view != null

    /** Replaces the safe-area insets (left, top, right, bottom, in px) and redraws. */
    fun insets(left: Int, top: Int, right: Int, bottom: Int) {
        val v = view ?: return
        v.inset = intArrayOf(left, top, right, bottom)
        v.invalidate()
    }

    private class CoverView(activity: Activity) : View(activity) {
        private val started = SystemClock.uptimeMillis()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val semibold: Typeface? = ResourcesCompat.getFont(activity, R.font.geist_semibold)
        private val medium: Typeface? = ResourcesCompat.getFont(activity, R.font.geist_medium)
        private val r = RectF()

        companion object {
            val PAGE = Color.rgb(13, 14, 17)
            val SUNKEN = Color.rgb(10, 11, 13)
            val HAIRLINE = Color.rgb(43, 46, 54)
            val ACCENT = Color.rgb(124, 195, 91)
            val PRIMARY = Color.rgb(74, 140, 52)
            val PRIMARY_EDGE = Color.rgb(44, 84, 31)
            // Neutral dark cubes, close to the background.
            val FACE = Color.rgb(47, 50, 59)
            val EDGE = Color.rgb(21, 23, 27)
        }

        // Draws `s` centred on `cx`, with the text size snapped to quarter pixels and the line
        // vertically centred in a 1.45× line box starting at `top`.
        private fun text(face: Typeface?, size: Float, cx: Float, top: Float, d: Float,
                         ox: Float, oy: Float, color: Int, s: String, c: Canvas) {
            paint.typeface = face
            paint.color = color
            paint.style = Paint.Style.FILL
            // Example: size 13.3 at d 1.37 gives 18.221 px, times 4 is 72.884, rounded to 73, so
            // 18.25 px.
            paint.textSize = (size * d * 4f).roundToInt() / 4f
            val w = paint.measureText(s)
            // The line box is rounded in logical units before scaling: size 16 gives 23.2, so 23 ×
            // d.
            val h = (size * 1.45f).roundToInt() * d
            val fm = paint.fontMetrics
            // ascent is negative, so subtracting it moves from the box top to the baseline.
            c.drawText(s, ox + cx * d - w / 2f,
                oy + (top * d) + (h - (fm.descent - fm.ascent)) / 2f - fm.ascent, paint)
        }

        /**
         * Order is left, top, right, bottom in px; replaced wholesale by insets() or by
         * onApplyWindowInsets.
         */
        var inset = intArrayOf(0, 0, 0, 0)

        override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
            if (Build.VERSION.SDK_INT >= 30) {
                // Below API 30 this branch is skipped and inset keeps whatever insets() last set.
                val c = insets.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout())
                val g = insets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.displayCutout() or
                        WindowInsets.Type.systemGestures())
                // Cutout insets, with the bottom kept clear of at least half the gesture zone.
                inset = intArrayOf(c.left, c.top, c.right, maxOf(c.bottom, g.bottom / 2))
            }
            return super.onApplyWindowInsets(insets)
        }

        // A filled rounded rect in logical units, scaled by `d` and snapped to whole pixels.
        private fun tile(x: Float, y: Float, w: Float, h: Float, rad: Float,
                         d: Float, ox: Float, oy: Float, rgb: Int, c: Canvas) {
            val x0 = ox + (x * d).roundToInt()
            val y0 = oy + (y * d).roundToInt()
            val x1 = ox + ((x + w) * d).roundToInt()
            val y1 = oy + ((y + h) * d).roundToInt()
            // The radius is capped at half the snapped width and height, so a 6 px high bar gets
            // at most 3 px and its ends become full semicircles.
            val rr = minOf((rad * d).roundToInt(), ((x1 - x0) / 2f).toInt(), ((y1 - y0) / 2f).toInt()).toFloat()
            paint.style = Paint.Style.FILL; paint.color = rgb
            r.set(x0.toFloat(), y0.toFloat(), x1.toFloat(), y1.toFloat())
            c.drawRoundRect(r, rr, rr, paint)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawColor(PAGE)
            // Work inside the safe area left by the insets, in logical units scaled by `d`.
            val ow = (width - inset[0] - inset[2]).coerceAtLeast(1)
            val oh = (height - inset[1] - inset[3]).coerceAtLeast(1)
            // Portrait: only the background until the window turns landscape.
            if (ow < oh) { postInvalidateOnAnimation(); return }
            // Scale factor from a 1040×700 reference, clamped to 1–4×.
            val d = minOf(ow / 1040f, oh / 700f).coerceIn(1f, 4f)
            val logW = ow / d
            val logH = oh / d
            val midY = logH * 0.5f
            val ox = inset[0]
            val oy = inset[1]
            // Base unit all the sizes below derive from.
            val unit = (logH / 14f).coerceIn(18f, 44f)
            val cube = unit * 0.62f      // the cube size

            // The "tint" mark above the centre line.
            text(semibold, unit * 1.6f, logW / 2f, midY - unit * 3.2f, d, ox.toFloat(), oy.toFloat(),
                ACCENT, "tint", canvas)

            // Three little cubes hopping in turn along a sine arc; the middle one is green.
            val gap = cube * 0.55f       // gap between neighbouring cubes
            val groundY = midY + unit * 0.2f
            val t = (SystemClock.uptimeMillis() - started) / 1000f
            for (i in 0 until 3) {
                // 2.4 hops per second, each cube trailing the previous one by 0.32 of a cycle.
                val phase = 2.4f * t - i * 0.32f
                // Kotlin's % keeps the sign of the dividend, so a negative phase is wrapped: -0.32
                // becomes 0.68.
                val frac = ((phase % 1f) + 1f) % 1f
                // Airborne for the first half of each cycle, resting for the second half.
                val arc = if (frac < 0.5f) sin(frac * 2f * Math.PI.toFloat()) else 0f // 0..1, one hop
                // Three cubes with two gaps are 3·cube + 2·gap wide; starting at half that left
                // of centre keeps the row centred.
                val cx = logW / 2f - cube * 1.5f - gap + i * (cube + gap)
                val y = groundY - arc * cube * 0.7f
                val depth = max(cube * 0.14f, 2f)
                val body = if (i == 1) PRIMARY else FACE
                val side = if (i == 1) PRIMARY_EDGE else EDGE
                // The edge tile is drawn first and shifted down by depth, so the body covers all
                // but a bottom strip.
                tile(cx, y + depth, cube, cube, cube * 0.24f, d, ox.toFloat(), oy.toFloat(), side, canvas)
                tile(cx, y, cube, cube, cube * 0.24f, d, ox.toFloat(), oy.toFloat(), body, canvas)
                // A thin light sheen along the top of the cube.
                tile(cx + cube * 0.2f, y + 1.5f, cube * 0.6f, 1.5f, 0.75f, d, ox.toFloat(), oy.toFloat(), 0x29FFFFFF, canvas)
            }

            // A sunken track with a hairline rim and an accent dot at its start.
            val barW = (logW * 0.42f).coerceIn(220f, 420f)
            val barH = (unit * 0.32f).coerceIn(6f, 12f)
            val barTop = groundY + cube + unit * 1.1f
            val barX = logW / 2f - barW / 2f
            tile(barX, barTop, barW, barH, barH / 2f, d, ox.toFloat(), oy.toFloat(), SUNKEN, canvas)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.color = HAIRLINE
            // Same radius rule as tile(), so the rim follows the filled track's corners.
            val rb = minOf((barH / 2f * d).roundToInt().toFloat(),
                                ((barH * d).roundToInt() / 2).toFloat())
            // Inset by half a pixel so the 1 px stroke lands on whole pixels inside the snapped
            // track.
            r.set(
                ox + (barX * d).roundToInt() + 0.5f, oy + (barTop * d).roundToInt() + 0.5f,
                ox + ((logW / 2f + barW / 2f) * d).roundToInt() - 0.5f, oy + ((barTop + barH) * d).roundToInt() - 0.5f,
            )
            canvas.drawRoundRect(r, rb, rb, paint)
            // A barH square with radius barH/2 draws as a circle at the left end.
            tile(barX, barTop, barH, barH, barH / 2f, d, ox.toFloat(), oy.toFloat(), ACCENT, canvas)

            // The status line below the track, in white.
            text(medium, (unit * 0.5f).coerceIn(13f, 20f),
                logW / 2f, barTop + barH + unit * 0.45f, d, ox.toFloat(), oy.toFloat(), Color.WHITE,
                "Getting the game ready", canvas)

            // Redraws every frame while attached; this drives the cube animation.
            postInvalidateOnAnimation()
        }
    }
}
