/*
 * Provides the app's reusable Compose controls and surfaces, built from foundation primitives
 * rather than Material and drawn with shared Type styles and Squircle shapes. Interactive controls
 * take their current value from the caller and report changes through callbacks; they keep only
 * transient state of their own, such as pressed, focus or text selection. Every clickable here
 * passes a null indication, so no ripple is drawn; feedback comes from View haptics and from each
 * control's own animation instead. The remaining helpers wrap spacing, dividers and text so
 * screens can use them inline.
 */
package dev.quadavio.app.ui

import android.graphics.Bitmap
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/* Keycap-style button: a face drawn over a coloured edge, sinking onto the
 * edge while pressed. */
@Composable
fun TintButton(
    label: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Secondary,
    size: BtnSize = BtnSize.Md,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    height: Dp = size.h,
    content: (@Composable () -> Unit)? = null
) {
    // Remembered so the same source survives recomposition; it is handed to clickable below, which
    // makes pressed follow the finger while the null indication leaves the sinking face as the
    // only visual press feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val view = LocalView.current
    // Keyed on pressed, so it runs on every press and release; the condition lets only the
    // press-down of an enabled button buzz.
    LaunchedEffect(pressed) { if (pressed && enabled) view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) }

    /* a disabled button has no edge */
    val edge = if (enabled) size.edge else 0.dp
    // The face sinks to one dp short of the full edge, so a 1dp strip of edge stays visible while
    // held; with a 4dp edge it moves 3dp. The duration is picked when the target changes, so it
    // goes down in 80ms and comes back in 140ms. When disabled both edge and target are zero, so
    // nothing moves.
    val travel by animateDpAsState(
        targetValue = if (pressed && enabled) edge - 1.dp else 0.dp,
        animationSpec = tween(if (pressed) 80 else 140), label = "press"
    )
    // One shape is used by the edge layer, the face and the disabled border so their outlines
    // match exactly.
    val shape = Squircle(size.r)

    /* The edge sits under the face. The face is squircle-clipped and moves
     * down onto the edge on press. */
    Box(
        modifier = modifier
            .height(height)
            .clickable(interactionSource = src, indication = null, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // The edge layer has the face's height but is shifted down by edge, so its bottom meets
        // the button's bottom and only the part below the face shows; with height 48dp and edge
        // 4dp the face covers 0 to 44dp and the edge shows from 44 to 48dp.
        if (enabled) {
            Box(
                Modifier.fillMaxWidth()
                    .height(height - edge) /* rides flush under the body */
                    .offset(y = edge)
                    .clip(shape)
                    .background(kind.edge)
            )
        }
        // Declared after the edge layer so it paints over it. The offset comes before clip and
        // background, so the clipped fill moves with the press. A disabled face gets a fixed dark
        // fill and a border instead of the kind colours and the highlight.
        Box(
            Modifier.fillMaxWidth().height(height - edge)
                .offset(y = travel).clip(shape)
                .background(if (enabled) kind.face else Color(0xFF1E2026))
                .then(if (enabled) Modifier else Modifier.border(1.dp, Color(0xFF34373F), shape))
                .drawWithContent {
                    drawContent()
                    // Drawn after the content, so the 1.5dp top highlight lies over any label; it
                    // comes after clip in the chain, so the rounded corners trim it.
                    if (enabled) drawRect(kind.hi, topLeft = Offset.Zero,
                        size = Size(this.size.width, 1.5.dp.toPx()))
                },
            contentAlignment = Alignment.Center
        ) {
            // Custom content replaces the default row completely; label, icon and the label size
            // are then ignored.
            if (content != null) content() else Row(
                Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icon goes before the label; either may be null, and with both null the row is
                // empty.
                icon?.let { Icon(it, size = size.icon, tint = T.ink) }
                if (label != null) BasicText(label, style = Type.pixel(size.label), maxLines = 1)
            }
        }
    }
}

/* ───────── vector icon ───────── */
@Composable
fun Icon(icon: ImageVector, size: Dp = 22.dp, tint: Color = T.ink, modifier: Modifier = Modifier) {
    // No content description is given, so screen readers get nothing from the icon alone; the tint
    // filter recolours the whole vector.
    Image(
        imageVector = icon, contentDescription = null,
        modifier = modifier.size(size), colorFilter = ColorFilter.tint(tint)
    )
}

/* ───────── surfaces ───────── */

@Composable
fun Panel(modifier: Modifier = Modifier, radius: Dp = 22.dp, content: @Composable BoxScope.() -> Unit) {
    // Clip comes before background so the fill takes the rounded shape; the 1dp top highlight is
    // drawn after the children, so it sits on top of them.
    val shape = Squircle(radius)
    Box(
        modifier
            .clip(shape)
            .background(T.surface)
            .drawWithContent {
                drawContent()
                /* thin highlight line along the top edge */
                drawRect(T.panelHi, topLeft = Offset.Zero,
                    size = Size(size.width, 1.dp.toPx()))
            },
        content = content
    )
}

/**
 * A bitmap wins over a resource id when both are given; with neither, only the fill colour and
 * ring show. Both paths crop to fill the box.
 */
@Composable
fun Pic(
    modifier: Modifier, radius: Dp = 16.dp, bitmap: ImageBitmap? = null,
    resId: Int? = null, pixelated: Boolean = false, fill: Color = T.sunken,
    tint: ColorFilter? = null
) {
    val shape = Squircle(radius)
    Box(modifier.clip(shape).background(fill).border(1.dp, T.picRing, shape)) {
        // None gives unsmoothed scaling for pixel art; the chosen quality only reaches the bitmap
        // path, since the resource painter is built without it.
        val quality = if (pixelated) FilterQuality.None else FilterQuality.Low
        when {
            bitmap != null -> Image(BitmapPainter(bitmap, filterQuality = quality),
                null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop, colorFilter = tint)
            resId != null -> Image(painterResource(resId), null, Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop, colorFilter = tint)
        }
    }
}

/**
 * Short alias so callers can turn an Android Bitmap into the ImageBitmap that Pic takes.
 */
fun Bitmap.img(): ImageBitmap = asImageBitmap()

/* ───────── primitives ───────── */

@Composable
fun Chip(text: String, accent: Boolean = false, modifier: Modifier = Modifier,
         leading: (@Composable () -> Unit)? = null) {
    // A 12dp corner radius on a 24dp height makes fully rounded pill ends; accent switches both
    // the background and the text colour.
    Row(
        modifier.height(24.dp).clip(RoundedCornerShape(12.dp))
            .background(if (accent) T.accentSoft else T.raised)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        leading?.invoke()
        BasicText(text, style = Type.caption.copy(color = if (accent) T.accent else T.ink), maxLines = 1)
    }
}

@Composable
fun Dot(color: Color = T.accent) {
    Box(Modifier.size(7.dp).clip(CircleShape).background(color))
}

/* Signal strength as 4 bars from a ping value (ms). null = unknown. */
@Composable
fun Bars(ping: Int?) {
    // Fewer bars mean a slower ping: 90ms gives 3, exactly 250ms falls through to 1, and null
    // gives 0, so all bars appear dimmed.
    val lit = when {
        ping == null -> 0
        ping < 60 -> 4; ping < 120 -> 3; ping < 250 -> 2; else -> 1
    }
    Row(Modifier.height(12.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        // Heights grow from left to right, and bar i is lit when i < lit, so bars fill from the
        // shortest up; unlit bars stay visible at 25% alpha.
        listOf(4, 7, 10, 12).forEachIndexed { i, h ->
            Box(
                Modifier.width(3.dp).height(h.dp).clip(RoundedCornerShape(1.dp))
                    .background(if (i < lit) T.accent else T.accent.copy(alpha = 0.25f))
            )
        }
    }
}

/* ───────── segmented control ─────────
 * The selected option's background fades in. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier, height: Dp = 44.dp) {
    val view = LocalView.current
    Row(
        modifier
            .height(height).clip(CircleShape).background(T.sunken)
            .border(1.dp, T.line, CircleShape).padding(4.dp)
    ) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            // Each option animates its own alpha over 180ms, so the old selection fades out while
            // the new one fades in.
            val fade by animateFloatAsState(if (on) 1f else 0f, tween(180), label = "seg")
            Box(
                Modifier.weight(1f).fillMaxHeight().clip(CircleShape)
                    .background(T.raised.copy(alpha = fade))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        // The haptic fires only for an unselected option, but onSelect runs on
                        // every tap, so callers also get taps on the already selected index.
                        if (!on) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); onSelect(i)
                    },
                contentAlignment = Alignment.Center
            ) { BasicText(label, style = Type.bodyMedium, maxLines = 1) }
        }
    }
}

/* ───────── switch ───────── */

@Composable
fun Switch(checked: Boolean, onChange: (Boolean) -> Unit) {
    val view = LocalView.current
    // Track 50dp wide and knob 24dp wide: 3dp plus 24dp plus 23dp is 50dp, leaving a 3dp margin at
    // either end, matching the 3dp vertical offset inside the 30dp height.
    val knob by animateDpAsState(if (checked) 23.dp else 3.dp, tween(160), label = "knob")
    Box(
        Modifier.size(50.dp, 30.dp).clip(CircleShape)
            .background(if (checked) T.accent else T.raised)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // Reports the inverse of the checked value passed in; the switch keeps no state,
                // so the knob moves only after the caller passes the new value back.
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK); onChange(!checked)
            },
        contentAlignment = Alignment.TopStart
    ) {
        Box(Modifier.offset(x = knob, y = 3.dp).size(24.dp).clip(CircleShape).background(Color.White))
    }
}

/* ───────── field / label ───────── */

@Composable
fun Field(
    value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier,
    mono: Boolean = false, options: KeyboardOptions = KeyboardOptions.Default,
    selectAll: Boolean = false, password: Boolean = false
) {
    var focused by remember { mutableStateOf(false) }
    // Remembered without a key, so selectAll shapes the selection only on first composition: the
    // whole text is selected, or else the caret goes to the end.
    var tfv by remember {
        mutableStateOf(
            TextFieldValue(
                value,
                if (selectAll) TextRange(0, value.length) else TextRange(value.length)
            )
        )
    }
    // When the caller's value differs from the local copy, the local copy is replaced during
    // composition with the caret at the end, dropping any selection; if the caller clears "abc" to
    // "", the caret lands at 0.
    if (tfv.text != value) tfv = TextFieldValue(value, TextRange(value.length))
    val shape = Squircle(14.dp)
    // Each edit is kept locally so caret and selection moves persist, but onChange fires only when
    // the text differs, so caret moves alone raise no callback. If the caller does not adopt the
    // new text, the check above resets the field to the caller's value on the next composition.
    BasicTextField(
        value = tfv,
        onValueChange = { tfv = it; if (it.text != value) onChange(it.text) },
        modifier = modifier.height(50.dp).clip(shape).background(T.sunken)
            .border(1.dp, if (focused) T.accent else T.line, shape)
            .onFocusChanged { focused = it.isFocused },
        textStyle = if (mono) Type.mono else Type.body,
        keyboardOptions = options, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(T.accent),
        decorationBox = { inner ->
            Box(Modifier.fillMaxSize().padding(horizontal = 14.dp), contentAlignment = Alignment.CenterStart) {
                // The inner field sits in a padded box, vertically centred within the fixed 50dp
                // height.
                inner()
            }
        }
    )
}

@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    // Kotlin's uppercase() ignores the device locale, so every label is cased the same way
    // everywhere.
    BasicText(
        text.uppercase(),
        modifier = modifier.padding(start = 2.dp, bottom = 8.dp),
        style = Type.label
    )
}

/* ───────── text helper ───────── */

@Composable
fun Txt(
    text: String, style: TextStyle, modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE, align: TextAlign? = null
) {
    // An alignment is applied only when given, otherwise the style's own stays; text beyond
    // maxLines ends in an ellipsis, and the default allows any number of lines.
    BasicText(
        text, modifier, style = if (align != null) style.copy(textAlign = align) else style,
        maxLines = maxLines, overflow = TextOverflow.Ellipsis
    )
}

@Composable
fun Hair(modifier: Modifier = Modifier) {
    // A full-width 1dp line in the divider colour.
    Box(modifier.fillMaxWidth().height(1.dp).background(T.line))
}

@Composable
fun VSpace(h: Dp) = Spacer(Modifier.height(h))

/**
 * In a Row it takes all leftover width, pushing the following children to the end; several of them
 * share the space equally.
 */
@Composable
fun RowScope.Fill() = Spacer(Modifier.weight(1f))

/**
 * Not composable, so a new interaction source is created each time the modifier is built; the tap
 * has no ripple or haptic.
 */
fun Modifier.tap(onClick: () -> Unit) = this.clickable(
    interactionSource = MutableInteractionSource(), indication = null, onClick = onClick
)

@Composable
fun SectionTitle(text: String, action: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 26.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        // The weighted title fills the row, pushing the action to the right edge; bottom alignment
        // lines up both texts along their lower edge.
        Txt(text, Type.heading, Modifier.weight(1f))
        // The action appears only when both a label and a callback are given.
        if (action != null && onAction != null) {
            Txt(action, Type.bodyMedium.copy(color = T.accent), Modifier.tap(onAction))
        }
    }
}

@Composable
fun ColumnGap(content: @Composable () -> Unit) {
    // Stacks the content with 12dp between items.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
}

/* Minus/plus stepper; each key is disabled once its bound is reached. */
@Composable
fun Stepper(value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    val view = LocalView.current
    Row(
        Modifier.height(44.dp).clip(CircleShape).background(T.sunken)
            .border(1.dp, T.line, CircleShape).padding(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Minus is active only while value > min and plus only while value < max, so a value that
        // starts inside the range never leaves it; a value below min leaves only plus active.
        StepKey("−", value > min) {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onChange(value - 1)
        }
        Box(Modifier.width(44.dp), contentAlignment = Alignment.Center) {
            BasicText("$value", style = Type.row, maxLines = 1)
        }
        StepKey("+", value < max) {
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            onChange(value + 1)
        }
    }
}

@Composable
private fun StepKey(label: String, active: Boolean, onClick: () -> Unit) {
    // An inactive key drops its fill, greys its label and passes enabled false to clickable, so
    // taps on it are ignored.
    Box(
        Modifier.size(36.dp).clip(CircleShape)
            .background(if (active) T.raised else Color.Transparent)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null, enabled = active, onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) { BasicText(label, style = Type.row.copy(color = if (active) T.ink else T.line), maxLines = 1) }
}
