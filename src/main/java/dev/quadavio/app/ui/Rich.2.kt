package dev.quadavio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── composables ────────────────────────────────────────────────────────────────────
/** Renders a `Rich` markdown document as a column of blocks. */
@Composable
fun RichText(md: String) {
    // Parsing reruns only when the markdown string changes.
    val blocks = remember(md) { Rich.blocks(md) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (block in blocks) when (block) {
            is Rich.Heading -> Pieces(block.pieces, if (block.level <= 2) Type.row.copy(fontWeight = FontWeight.SemiBold) else Type.bodyMedium)
            is Rich.Para -> Row(verticalAlignment = Alignment.Top) {
                // 14dp per nesting level; a marker stands in for one level
                if (block.indent > 1 || (block.indent > 0 && block.marker.isEmpty())) Spacer(Modifier.width(((block.indent - if (block.marker.isEmpty()) 0 else 1) * 14).dp))
                // A bullet takes 16dp, and any other marker, such as a number, takes 24dp.
                if (block.marker.isNotEmpty()) Txt(block.marker, Type.body.copy(color = T.accent), Modifier.width(if (block.marker == "•") 16.dp else 24.dp))
                Column(Modifier.weight(1f)) { Pieces(block.pieces, Type.body) }
            }
            is Rich.Code -> Text(
                block.text,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(T.sunken)
                    .horizontalScroll(androidx.compose.foundation.rememberScrollState()).padding(10.dp),
                style = Type.body.copy(fontFamily = FontFamily.Monospace, fontSize = Type.body.fontSize * 0.86f),
            )
            // Rule is matched by value rather than with `is`, so it has a single instance.
            Rich.Rule -> Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(T.line))
        }
    }
}

/** Renders inline pieces: runs of images in a wrapping row, runs of text as one styled `Text`. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Pieces(list: List<Rich.Piece>, style: TextStyle) {
    // Group consecutive pieces into runs of images and runs of text.
    val segments = remember(list) {
        buildList<MutableList<Rich.Piece>> {
            for (piece in list) {
                val p = piece
                // A new run starts whenever the piece kind flips between image and text. Txt, Txt,
                // Pic, Txt gives three runs, and no run is ever empty.
                if (isNotEmpty() && (last().last() is Rich.Pic) == (p is Rich.Pic)) last().add(p) else add(mutableListOf(p))
            }
        }
    }
    for (segment in segments) {
        // Runs are homogeneous, so the first piece decides the kind of the whole run.
        if (segment.first() is Rich.Pic)
        // Images wrap rather than overflow.
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (p in segment) RichPic(p as Rich.Pic)
            }
        else {
            val annotated = androidx.compose.ui.text.buildAnnotatedString {
                for (piece in segment) {
                    // Every piece in a non-image run is a Txt, because of the grouping above.
                    val t = piece as Rich.Txt
                    val span = androidx.compose.ui.text.SpanStyle(
                        fontWeight = if (t.bold) FontWeight.SemiBold else null,
                        fontStyle = if (t.italic) androidx.compose.ui.text.font.FontStyle.Italic else null,
                        fontFamily = if (t.code) FontFamily.Monospace else null,
                        background = if (t.code) T.raised else androidx.compose.ui.graphics.Color.Unspecified,
                        textDecoration = if (t.strike) androidx.compose.ui.text.style.TextDecoration.LineThrough else null,
                    )
                    // A linked piece keeps its own span style inside the accent-coloured,
                    // underlined link style.
                    if (t.link != null) withLink(
                        androidx.compose.ui.text.LinkAnnotation.Url(t.link, androidx.compose.ui.text.TextLinkStyles(androidx.compose.ui.text.SpanStyle(color = T.accent, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline)))
                    ) { withStyle(span) { append(t.text) } } else withStyle(span) { append(t.text) }
                }
            }
            // Skip text runs that are blank.
            if (annotated.text.isNotBlank()) Text(annotated, style = style)
        }
    }
}

@Composable
private fun RichPic(pic: Rich.Pic) {
    val ctx = LocalContext.current
    val key = pic.url
    // Keyed on the URL, so a changed URL starts a new load. Loading runs on the IO dispatcher, off
    // the main thread.
    val img = produceState<ImageBitmap?>(null, key) { value = withContext(Dispatchers.IO) { Rich.load(pic.url) } }.value
    // Draw nothing until the image has loaded.
    val img2 = img ?: return
    androidx.compose.foundation.layout.BoxWithConstraints {
        val density = androidx.compose.ui.platform.LocalDensity.current
        // Drawn width: the given `w`, else `h` through the image's aspect ratio, else its natural size; never wider than the space available.
        val textureW = with(density) { img2.width.toDp() }
        val textureH = with(density) { img2.height.toDp() }
        val width = when {
            pic.w > 0f -> pic.w.dp
            // Example: h = 40 with a 200×100 image gives 40 × 200 / 100 = 80dp wide. Coercing the
            // height to at least 1 keeps a zero-height image from dividing by zero.
            pic.h > 0f -> (pic.h * img2.width / img2.height.coerceAtLeast(1)).dp
            else -> minOf(textureW, img2.width.dp)
        }.coerceAtMost(maxWidth)
        // Height follows from the final width, so the aspect ratio holds even after clamping to
        // maxWidth. For instance, 300dp clamped to 240 on a 200×100 image gives 120dp high.
        val height = (width.value * img2.height / img2.width.coerceAtLeast(1)).dp
        val mod = Modifier.size(width, height).clip(RoundedCornerShape(6.dp))
            .let { if (pic.link != null) it.tap { openUrl(ctx, pic.link.replace(Regex("^http://"), "https://")) } else it }
        Image(img2, contentDescription = null, modifier = mod, contentScale = androidx.compose.ui.layout.ContentScale.Fit)
    }
}
