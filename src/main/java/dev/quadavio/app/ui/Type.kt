/*
 * Defines the app's shared text styles as fixed TextStyle values, all drawn in T.ink white. Most
 * use Fonts.geist, and the larger sizes get tighter letter spacing. Derived styles are built with
 * copy, so editing body or caption also changes bodyMedium and label.
 */
package dev.quadavio.app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/** Type scale. Text styles use Geist, except [mono] (monospace) and [pixel] (pixel font). */
object Type {
    /**
     * Em spacing scales with font size, so -0.025em at 32sp tightens each glyph by about 0.8sp.
     */
    val title = TextStyle(color = T.ink, fontSize = 32.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.geist, letterSpacing = (-0.025).em, lineHeight = 35.sp)
    val heading = TextStyle(color = T.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.geist, letterSpacing = (-0.018).em, lineHeight = 29.sp)
    val row = TextStyle(color = T.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = Fonts.geist, letterSpacing = (-0.01).em, lineHeight = 24.sp)
    val body = TextStyle(color = T.ink, fontSize = 15.sp, fontWeight = FontWeight.Normal, fontFamily = Fonts.geist, lineHeight = 21.sp)
    val bodyMedium = body.copy(fontWeight = FontWeight.Medium)
    val caption = TextStyle(color = T.ink, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Fonts.geist, lineHeight = 16.sp)
    /**
     * Positive tracking of 0.06em at caption's 12sp adds about 0.72sp per glyph.
     */
    val label = caption.copy(letterSpacing = 0.06.em)
    /**
     * Weight and lineHeight are left unspecified here, unlike the Geist styles.
     */
    val mono = TextStyle(color = T.ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
    // Pixel font at the given size with a dark drop shadow offset downward by size/4.
    fun pixel(size: Int) = TextStyle(color = T.ink, fontSize = size.sp, fontFamily = Fonts.pixel,
        shadow = Shadow(color = Color(0x59000000), offset = Offset(0f, size / 4f)))
}
