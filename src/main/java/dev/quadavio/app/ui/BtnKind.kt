package dev.quadavio.app.ui

import androidx.compose.ui.graphics.Color

/** Button fills: face, edge and highlight colors. */
enum class BtnKind(val face: Color, val edge: Color, val hi: Color) {
    /**
     * Colors are ARGB with alpha in the top byte, so each hi is a translucent overlay.
     */
    Primary  (Color(0xFF4A8C34), Color(0xFF2C541F), Color(0x73BEF0A0)),  // #4a8c34/#2c541f/#bef0a0 @45%
    Secondary(Color(0xFF2F323B), Color(0xFF15171B), Color(0x24FFFFFF)),  // #2f323b/#15171b/#ffffff @14%
    Danger   (Color(0xFFB23D2E), Color(0xFF6A2219), Color(0x59FFBEAA)),  // #b23d2e/#6a2219/#ffbeaa @35%
}
