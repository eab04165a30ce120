package dev.quadavio.app.ui

import androidx.compose.ui.graphics.Color

/** Design tokens (colour palette). */
object T {
    val sunken  = Color(0xFF0A0B0D)
    val page    = Color(0xFF0D0E11)
    val surface = Color(0xFF181A1F)
    val raised  = Color(0xFF262931)
    val line    = Color(0xFF2B2E36)
    val ink     = Color(0xFFFFFFFF)
    val inkDim  = Color(0xFFA9AEB8)
    val accent  = Color(0xFF7CC35B)
    /**
     * Translucent accent: alpha 0x2E is about 18% and tabPill's 0x29 about 16%, so both tint
     * whatever lies beneath.
     */
    val accentSoft = Color(0x2E7CC35B)
    val tabPill = Color(0x297CC35B)
    val warn    = Color(0xFFF0B84F)
    val danger  = Color(0xFFF07A68)
    val grab    = Color(0xFF4A4E59)
    /** Faint white overlays: panelHi is a light sheen for container
     *  surfaces; picRing is a dim ring. */
    val panelHi = Color(0x0FFFFFFF)
    val picRing = Color(0x14FFFFFF)
}
