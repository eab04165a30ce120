/*
 * Parses markdown, with raw HTML read by a small tag scanner, into a flat list of paragraph,
 * heading, code and rule blocks made of styled text and image pieces, and draws that list with
 * Compose. `blocks` caches the results of `parse`. `parse` runs the commonmark parser and walks
 * the tree through `visit`, feeding one `Build`. Inside `Build`, style counters and a link stack
 * set the style of each new piece, and `flush` turns the pending pieces into a block. HTML
 * fragments go through `Build.html`, which changes the same counters, so HTML tags and markdown
 * nodes nest into one style state. `RichText` lays out the blocks, `Pieces` splits inline content
 * into text and image runs, and `RichPic` fetches bitmaps through `load`, which caches decoded
 * images and remembers URLs that failed.
 */
package dev.quadavio.app.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import dev.quadavio.app.Net
import java.net.URLDecoder
import java.util.Collections
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

/**
 * Turns markdown, including inline HTML, into a flat list of blocks.
 */
object Rich {
    /**
     * Inline content of a paragraph or heading: either a styled text run or a picture.
     */
    sealed interface Piece
    /**
     * Style flags are fixed per run; `Build.text` appends to the previous run only when every flag
     * and the link are equal.
     */
    data class Txt(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val strike: Boolean = false,
        val code: Boolean = false,
        val link: String? = null,
    ) : Piece

    /**
     * `w` and `h` come from HTML width and height attributes and are read as dp; 0 means not
     * given, and markdown images always pass 0 for both.
     */
    data class Pic(val url: String, val w: Float, val h: Float, val link: String?) : Piece

    sealed interface Block
    /**
     * `indent` is list depth plus quote depth at the moment of flushing; `marker` is set only on
     * the first paragraph flushed after a list item starts.
     */
    data class Para(val pieces: List<Piece>, val indent: Int, val marker: String) : Block
    data class Code(val text: String) : Block
    data class Heading(val level: Int, val pieces: List<Piece>) : Block
    /**
     * `parse` never returns a list ending in this, and `rule` never adds it first or twice in a
     * row.
     */
    data object Rule : Block

    /** Keeps only http(s) links with a host and no user info; CurseForge's linkout page is unwrapped. */
    fun linkUrl(href: String?): String? {
        val h = href?.trim() ?: return null
        // Only the exact lowercase scheme prefixes pass, and anything over 2000 characters is
        // rejected before parsing.
        if ((!h.startsWith("https://") && !h.startsWith("http://")) || h.length > 2000) return null
        val u = runCatching { Uri.parse(h) }.getOrNull() ?: return null
        val host = u.host ?: return null
        // Links carrying user info, or having an empty host, are dropped and render as plain text.
        if (u.userInfo != null || host.isEmpty()) return null
        // the linkout page carries the real target in its remoteUrl parameter
        if ((host == "curseforge.com" || host.endsWith(".curseforge.com")) && u.path == "/linkout")
            // The unwrapped target is checked again by a recursive call, so it must pass the same
            // rules. `getQueryParameter` already decodes once and `URLDecoder` decodes again, so a
            // double-encoded target comes out plain.
            return linkUrl(u.getQueryParameter("remoteUrl")?.let { URLDecoder.decode(it, "UTF-8") })
        return h
    }

    /** Keeps only https image URLs without user info, pointing some Imgur and GitHub page links
     *  at their direct-file hosts. */
    fun imageUrl(src: String?): String? {
        val raw = src?.trim() ?: return null
        // Unlike links, plain http images are refused outright.
        if (!raw.startsWith("https://") || raw.length > 2000) return null
        val u = runCatching { Uri.parse(raw) }.getOrNull() ?: return null
        val host = u.host ?: return null
        if (u.userInfo != null) return null
        val path = u.path.orEmpty()
        if ((host == "imgur.com" || host == "") &&
            Regex("", RegexOption.IGNORE_CASE).matches(path)) return "https://i.imgur.com$path"
        // GitHub /raw/ links and /blob/ links with ?raw=true name a file; fetch its bytes from
        // raw.githubusercontent.com instead of the HTML page
        val seg = path.split('/').filter(String::isNotEmpty)
        // At least five segments are needed so owner, repo, branch and file are all present.
        // Example: the path /owner/repo/raw/main/a.png splits into [owner, repo, raw, main, a.png]
        // and becomes /owner/repo/main/a.png on the raw host.
        if (host == "github.com" && seg.size >= 5 &&
            (seg[2] == "raw" || (seg[2] == "blob" && u.getQueryParameter("raw") == "true")))
            return "https://raw.githubusercontent.com/${seg[0]}/${seg[1]}/${seg.drop(3).joinToString("/")}"
        return raw
    }

    /**
     * Looks up by the full markdown text in a 16-entry LRU; on a miss it parses and stores the
     * result.
     */
    fun blocks(md: String): List<Block> = parsed.get(md) ?: parse(md).also { parsed.put(md, it) }

    fun parse(md: String): List<Block> {
        // Input is cut to 300,000 characters before parsing, so a longer document silently loses
        // its tail.
        val doc = Parser.builder().build().parse(md.take(300_000))
        val b = Build()
        walk(b, doc)
        // Emits whatever pieces remain after the last node.
        b.flush()
        // `rule` already blocks a leading or doubled rule; only a trailing one can remain, so it
        // is removed here.
        if (b.out.lastOrNull() == Rule) b.out.removeAt(b.out.size - 1)
        return b.out
    }

    // elements dropped along with everything inside them
    private val DROP = setOf(
        "script", "style", "iframe", "frame", "frameset", "object", "embed", "applet", "noscript",
        "template", "form", "select", "textarea", "button", "svg", "math", "video", "audio",
        "canvas", "map", "dialog", "head",
    )

    /**
     * Holds all mutable state of one parse; a new instance is made per `parse` call.
     */
    private class Build {
        val out = ArrayList<Block>()
        var cur = ArrayList<Piece>()
        // Style flags are depth counters, so nested tags work; HTML closing tags clamp at zero, so
        // a stray closing tag cannot push a count negative.
        var bold = 0
        var italic = 0
        var strike = 0
        var code = 0
        // Rejected hrefs are pushed as null, so every close still pops the entry its open pushed.
        val links = ArrayDeque<String?>()
        var lists = 0
        var quote = 0
        // Consumed and reset by the next paragraph flush; a heading flush leaves it in place.
        var marker = ""
        // While non-null, `flush` emits a Heading and all text is marked bold.
        var heading: Int? = null
        // name and open nesting depth of a dropped element whose content is being skipped
        var skip: Pair<String, Int>? = null
        // Cells opened in the current row; reset to 0 by the row branch below.
        var cell = 0
        // Counts accepted images only, against MAX_IMAGES per document.
        var images = 0

        // Innermost non-null link wins. Example: stack [A, null] gives A, so text inside a
        // rejected link nested in a valid one keeps the outer target.
        fun link() = links.asReversed().firstNotNullOfOrNull { it }

        fun text(t: String) {
            // Empty strings and anything inside a dropped element add nothing.
            if (t.isEmpty() || skip != null) return
            val n = Txt(t, bold > 0 || heading != null, italic > 0, strike > 0, code > 0, link())
            val last = cur.lastOrNull()
            // Blanking the text on both copies compares only the style and link. Example: "foo"
            // then "bar" in the same style become one run, "foobar".
            if (last is Txt && last.copy(text = "") == n.copy(text = "")) cur[cur.size - 1] = last.copy(text = last.text + t)
            else cur.add(n)
        }

        fun picture(src: String?, w: Float, h: Float) {
            // A rejected URL or the 80-image cap drops the image without a trace.
            if (skip == null && images < MAX_IMAGES) imageUrl(src)?.let { images++; cur.add(Pic(it, w, h, link())) }
        }

        fun flush() {
            // Blank text runs are stripped from both ends; a Pic stops the loop. Example: [" ",
            // Pic, " "] leaves [Pic].
            while (cur.firstOrNull().let { it is Txt && it.text.isBlank() }) cur.removeAt(0)
            while (cur.lastOrNull().let { it is Txt && it.text.isBlank() }) cur.removeAt(cur.size - 1)
            if (cur.isEmpty()) return
            val first = cur[0]
            // Only leading whitespace of the first run is trimmed; trailing spaces of the last
            // non-blank run stay.
            if (first is Txt) cur[0] = first.copy(text = first.text.trimStart())
            val drained = cur
            cur = ArrayList()
            // The pending list is moved out, and a fresh one replaces it, before the block is
            // stored, so later pieces cannot reach the stored block.
            val h = heading
            if (h != null) out.add(Heading(h, drained))
            else {
                out.add(Para(drained, lists + quote, marker))
                marker = ""
            }
        }

        fun rule() {
            flush()
            // Flushes first, so pending text ends before the rule.
            if (out.isNotEmpty() && out.last() != Rule) out.add(Rule)
        }

        // Scans a raw HTML fragment left to right, emitting text between tags and applying each
        // tag to the shared state.
        fun html(raw: String) {
            var s = raw
            while (s.isNotEmpty()) {
                if (s.startsWith("<!--")) {
                    // An unterminated comment swallows the rest of the fragment.
                    s = s.substringAfter("-->", ""); continue
                }
                val lt = s.indexOf('<')
                if (lt < 0) {
                    // Text outside tags has entities decoded and newlines turned into spaces.
                    text(unentity(s).replace('\n', ' ')); return
                }
                if (lt > 0) text(unentity(s.substring(0, lt)).replace('\n', ' '))
                s = s.substring(lt)
                // With no closing '>', the remainder is emitted as literal text and the scan ends.
                val gt = s.indexOf('>').let { if (it < 0) return text(unentity(s)) else it + 1 }
                val tag = s.substring(0, gt)
                s = s.substring(gt)
                val body = tag.substring(1, tag.length - 1).trim()
                val closing = body.startsWith("/")
                // Example: "</h2 >" gives body "/h2", so closing is true and the name is h2.
                val name = body.trimStart('/').takeWhile { it.isLetterOrDigit() }.lowercase()
                if (name.isEmpty()) {
                    // Tags whose name has no leading letter or digit, such as "<!DOCTYPE html>" or
                    // "< 3", are shown as literal text.
                    text(unentity(tag)); continue
                }

                val skipping = skip
                if (skipping != null) {
                    // While skipping, only tags of the same name change the depth; all other tags
                    // are ignored.
                    if (skipping.first == name) {
                        skip = when {
                            closing -> skipping.takeIf { skipping.second > 1 }?.let { it.first to it.second - 1 }
                            // a self-closed tag of the same name opens nothing
                            !body.endsWith("/") -> name to skipping.second + 1
                            else -> skipping
                        }
                    }
                    continue
                }
                if (name in DROP) {
                    // A self-closed dropped tag, or a closing one, starts no skip.
                    if (!closing && !body.endsWith("/")) skip = name to 1
                    continue
                }
                // Example: "h3" gives 3. "h7" gives 7, which the 1..6 branch ignores, and "hr"
                // gives 0.
                val h = if (name.length == 2 && name[0] == 'h' && name[1].isDigit()) name[1].digitToInt() else 0
                // Branches are tried in order and the first match wins; tags matching none are
                // ignored.
                when {
                    name == "img" && !closing ->
                        picture(attr(tag, "src"), px(attr(tag, "width")), px(attr(tag, "height")))

                    name == "" && !closing -> links.addLast(linkUrl(attr(tag, "href")))
                    name == "" -> links.removeLastOrNull()
                    name == "" -> text("\n")
                    name == "" -> rule()
                    // Opening adds one to bold; closing takes one off, never going below zero.
                    name == "" || name == "strong" -> bold = if (closing) max(0, bold - 1) else bold + 1

                    name in setOf("", "", "", "") -> italic = if (closing) max(0, italic - 1) else italic + 1

                    name in setOf("", "del", "strike") -> strike = if (closing) max(0, strike - 1) else strike + 1

                    name in setOf("code", "", "tt", "samp") -> code = if (closing) max(0, code - 1) else code + 1

                    h in 1..6 -> {
                        // Flushes before changing the level, so text read earlier never becomes
                        // part of the heading; the closing tag clears it.
                        flush()
                        heading = if (closing) null else h
                    }

                    name == "summary" -> {
                        // Flushes on both the open and close tags, so the summary text becomes a
                        // bold block of its own.
                        flush(); bold = if (closing) max(0, bold - 1) else bold + 1
                    }

                    name == "" && !closing -> {
                        flush(); marker = ""
                    }

                    (name == "" || name == "") && !closing -> {
                        if (cell > 0) text("")
                        cell++
                    }

                    name == "" -> {
                        flush(); cell = 0
                    }

                    // These tags only break the flow: pending pieces flush on both open and close,
                    // with no change to style or indent.
                    name in setOf(
                        "", "div", "center", "details", "section", "article", "header", "footer", "aside", "figure",
                        "figcaption", "table", "", "", "", "blockquote", "", "", "", "dd", "picture",
                    ) -> flush()
                }
            }
        }
    }

    /**
     * Visits each direct child in order; `visit` calls back into this for nested content.
     */
    private fun walk(b: Build, node: Node) {
        var n = node.firstChild
        while (n != null) {
            visit(n, b) { walk(b, it) }
            n = n.next
        }
    }

    private fun visit(n: Node, b: Build, walk: (Node) -> Unit) {
        when (n) {
            is Paragraph -> {
                // Flushing on both sides keeps a paragraph's pieces from merging with neighbouring
                // blocks.
                b.flush(); walk(n); b.flush()
            }

            is org.commonmark.node.Heading -> {
                b.flush()
                // Set after the first flush and cleared after the last, so only the heading's own
                // text becomes a Heading.
                b.heading = n.level
                walk(n)
                b.flush()
                b.heading = null
            }

            is BlockQuote -> {
                // Each quote level adds one to the indent of paragraphs inside it.
                b.flush(); b.quote++; walk(n); b.flush(); b.quote--
            }

            is FencedCodeBlock -> {
                // Trailing whitespace is trimmed and an empty block is dropped; the fence's info
                // string is not kept.
                b.flush(); n.literal.trimEnd().takeIf { it.isNotEmpty() }?.let { b.out.add(Code(it)) }
            }

            is IndentedCodeBlock -> {
                b.flush(); n.literal.trimEnd().takeIf { it.isNotEmpty() }?.let { b.out.add(Code(it)) }
            }

            is BulletList -> {
                // Each item is bracketed by flushes, so its first paragraph receives the marker
                // set for that item.
                b.flush(); b.lists++
                var c = n.firstChild
                while (c != null) {
                    b.flush(); b.marker = ""; walk(c); b.flush(); c = c.next
                }
                b.lists--
            }

            is OrderedList -> {
                b.flush(); b.lists++
                var i = n.markerStartNumber ?: 1
                var c = n.firstChild
                while (c != null) {
                    b.flush(); b.marker = "${i++}."; walk(c); b.flush(); c = c.next
                }
                b.lists--
            }

            is ThematicBreak -> b.rule()
            is HtmlBlock -> {
                // Block HTML is bracketed by flushes; inline HTML is not, so inline tags join the
                // surrounding paragraph.
                b.flush(); b.html(n.literal); b.flush()
            }

            is HtmlInline -> b.html(n.literal)
            is Text -> b.text(n.literal)
            is org.commonmark.node.Code -> {
                // Counter is raised only for this one literal.
                b.code++; b.text(n.literal); b.code--
            }

            is Emphasis -> {
                b.italic++; walk(n); b.italic--
            }

            is StrongEmphasis -> {
                b.bold++; walk(n); b.bold--
            }

            is Link -> {
                // Pushes null for a rejected destination so the pop stays paired with this push.
                b.links.addLast(linkUrl(n.destination)); walk(n); b.links.removeLastOrNull()
            }

            // markdown images carry no size
            is Image -> b.picture(n.destination, 0f, 0f)
            is SoftLineBreak -> b.text(" ")
            is HardLineBreak -> b.text("\n")
            else -> walk(n)
        }
    }

    /** Attribute value out of a raw tag. The parser keeps `<img>` as text, so this reads in source. */
    private fun attr(tag: String, name: String): String? {
        val m = Regex("" + name + "", RegexOption.IGNORE_CASE)
            .find(tag) ?: return null
        // The first matched group among 2 to 4 gives the value, else an empty string; entities in
        // the value are decoded.
        return unentity(m.groups[2]?.value ?: m.groups[3]?.value ?: m.groups[4]?.value.orEmpty())
    }

    /**
     * Values outside (0, 4000] or not numeric become 0, meaning no size. Example: "120" gives
     * 120f, while "0" and "5000" give 0f.
     */
    private fun px(v: String?): Float = v?.trim()?.removeSuffix("")?.trim()?.toFloatOrNull()
        ?.takeIf { it > 0f && it <= 4000f } ?: 0f

    /**
     * Text with no '&' is returned unchanged without running the regex.
     */
    private fun unentity(s: String): String =
        if ('&' !in s) s else s.replace(Regex("")) { m ->
            val e = m.groupValues[1]
            when {
                e.startsWith("") || e.startsWith("") -> e.drop(2).toIntOrNull(16)
                    ?.takeIf { it in 1..0x10FFFF }?.let { String(Character.toChars(it)) } ?: ""

                // Decimal references outside 1..0x10FFFF become an empty string. Example: the
                // reference with number 65 gives "A".
                e.startsWith("#") -> e.drop(1).toIntOrNull()
                    ?.takeIf { it in 1..0x10FFFF }?.let { String(Character.toChars(it)) } ?: ""

                else -> mapOf(
                    "" to "&",
                    "" to "<",
                    "" to ">",
                    "quot" to "\"",
                    "apos" to "'",
                    "" to " ",
                    "mdash" to "",
                    "ndash" to "",
                    "hellip" to "",
                    "copy" to ""
                )[e.lowercase()] ?: m.value
            }
        }

    // parsed blocks, keyed by markdown source
    private val parsed = LruCache<String, List<Block>>(16)

    /**
     * Checks the decoded cache, then the failed set, then fetches; a byte limit of 6L shl 20, that
     * is 6,291,456, is passed to `Net.bytes`.
     */
    fun load(url: String): ImageBitmap? {
        pics.get(url)?.let { return it }
        if (url in failed) return null
        // Any exception or null result adds the URL to `failed`, so it is not fetched again while
        // the process lives; a success is cached in `pics`.
        return runCatching {
            val bytes = Net.bytes(url, 6L shl 20)
            // The first decode reads only the dimensions, without allocating pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // an i.imgur.com image of exactly 336x478 counts as a failed load
            if (url.startsWith("https://i.imgur.com/") && bounds.outWidth == 336 && bounds.outHeight == 478) null
            else {
                // halve the decode size while the result stays at least 1080px wide
                var sample = 1
                // Example: width 4000 gives sample 2 (2000 ≥ 1080, then 1000 < 1080), so it
                // decodes 2000px wide; width 2000 keeps sample 1.
                while (bounds.outWidth / (sample * 2) >= 1080) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
            }
        }.getOrNull().also { if (it == null) failed.add(url) else pics.put(url, it) }
    }

    // decoded images, sized at four bytes per pixel
    private val pics = object : LruCache<String, ImageBitmap>(24 shl 20) {
        // Budget is 24 shl 20 bytes; a 1000x1000 image costs 4,000,000, so six fit at once.
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }
    /**
     * Synchronized because `load` runs on IO dispatcher threads.
     */
    private val failed = Collections.synchronizedSet(HashSet<String>())

    /**
     * Per-document cap on images kept by `Build.picture`.
     */
    private const val MAX_IMAGES = 80
}

// ── composables ────────────────────────────────────────────────────────────────────
/** Renders a `Rich` markdown document as a column of blocks. */
@Composable
fun RichText(md: String) {
    // Re-parses only when `md` changes, and `Rich.blocks` caches across calls as well.
    val blocks = remember(md) { Rich.blocks(md) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (block in blocks) when (block) {
            is Rich.Heading -> Pieces(block.pieces, if (block.level <= 2) Type.row.copy(fontWeight = FontWeight.SemiBold) else Type.bodyMedium)
            is Rich.Para -> Row(verticalAlignment = Alignment.Top) {
                // 14dp per nesting level; a marker stands in for one level
                if (block.indent > 1 || (block.indent > 0 && block.marker.isEmpty())) Spacer(Modifier.width(((block.indent - if (block.marker.isEmpty()) 0 else 1) * 14).dp))
                // Example: indent 2 with marker "3." gets a 14dp spacer and then the marker in a
                // 24dp slot; indent 1 with a marker gets no spacer; the "•" marker gets only 16dp.
                if (block.marker.isNotEmpty()) Txt(block.marker, Type.body.copy(color = T.accent), Modifier.width(if (block.marker == "•") 16.dp else 24.dp))
                // Weight lets the text take the width left over after spacer and marker.
                Column(Modifier.weight(1f)) { Pieces(block.pieces, Type.body) }
            }
            is Rich.Code -> Text(
                block.text,
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(T.sunken)
                    .horizontalScroll(rememberScrollState()).padding(10.dp),
                style = Type.body.copy(fontFamily = FontFamily.Monospace, fontSize = Type.body.fontSize * 0.86f),
            )
            // A rule is drawn as a 1dp line with 4dp above and below.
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
        // Example: [Txt, Pic, Pic, Txt] groups into [[Txt], [Pic, Pic], [Txt]].
        buildList<MutableList<Rich.Piece>> {
            for (piece in list) {
                if (isNotEmpty() && (last().last() is Rich.Pic) == (piece is Rich.Pic)) last().add(piece) else add(mutableListOf(piece))
            }
        }
    }
    for (segment in segments) {
        if (segment.first() is Rich.Pic)
        // Images wrap rather than overflow.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (p in segment) RichPic(p as Rich.Pic)
            }
        else {
            val annotated = buildAnnotatedString {
                for (piece in segment) {
                    // Holds because a segment that starts with text contains only Txt pieces.
                    val t = piece as Rich.Txt
                    // Null fields and an unspecified background leave the outer `style` in effect.
                    val span = SpanStyle(
                        fontWeight = if (t.bold) FontWeight.SemiBold else null,
                        fontStyle = if (t.italic) FontStyle.Italic else null,
                        fontFamily = if (t.code) FontFamily.Monospace else null,
                        background = if (t.code) T.raised else Color.Unspecified,
                        textDecoration = if (t.strike) TextDecoration.LineThrough else null,
                    )
                    // Link styling adds accent colour and underline on top of the run's own span.
                    if (t.link != null) withLink(
                        LinkAnnotation.Url(t.link, TextLinkStyles(SpanStyle(color = T.accent, textDecoration = TextDecoration.Underline)))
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
    // Read during composition, so the tap handler below can use it later.
    val ctx = LocalContext.current
    // Keyed on the URL, so a changed URL starts a new load. Loading runs on the IO dispatcher, off
    // the main thread. Draw nothing until the image has loaded.
    val img = produceState<ImageBitmap?>(null, pic.url) { value = withContext(Dispatchers.IO) { Rich.load(pic.url) } }.value ?: return
    // Supplies `maxWidth`, which caps the drawn width.
    BoxWithConstraints {
        val density = LocalDensity.current
        // Drawn width: the given `w`, else `h` through the image's aspect ratio, else its natural size; never wider than the space available.
        val naturalW = with(density) { img.width.toDp() }
        // Example with no size: a 600px-wide image at density 2 gives 300dp, the smaller of 300dp
        // and 600dp; at density 0.75 it gives 600dp.
        val width = when {
            pic.w > 0f -> pic.w.dp
            // Example: h 100 on a 400x200 image gives width 200dp.
            pic.h > 0f -> (pic.h * img.width / img.height.coerceAtLeast(1)).dp
            else -> minOf(naturalW, img.width.dp)
        }.coerceAtMost(maxWidth)
        // Height follows the bitmap's aspect ratio. Example: width 200dp on a 400x200 image gives
        // 100dp.
        val height = (width.value * img.height / img.width.coerceAtLeast(1)).dp
        val mod = Modifier.size(width, height).clip(RoundedCornerShape(6.dp))
            .let { if (pic.link != null) it.tap { openUrl(ctx, pic.link.replace(Regex("^http://"), "https://")) } else it }
        Image(img, contentDescription = null, modifier = mod, contentScale = ContentScale.Fit)
    }
}
