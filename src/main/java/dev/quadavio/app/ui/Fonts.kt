/*
 * Bundles app font resources into Compose font families: geist maps three resources to Normal,
 * Medium and SemiBold weights.
 */
package dev.quadavio.app.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import dev.quadavio.app.R

object Fonts {
    val geist = FontFamily(
        Font(R.font.geist_regular,  FontWeight.Normal),
        Font(R.font.geist_medium,   FontWeight.Medium),
        Font(R.font.geist_semibold, FontWeight.SemiBold),
    )
    /**
     * A single font at the default Normal weight.
     */
    val pixel = FontFamily(Font(R.font.pixeloperator8))
}
