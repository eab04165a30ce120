/*
 * Builds the app's icon set as Compose vector images from SVG path strings. Each public property
 * hands one or more path parts to the private builder, which lays them onto a 24 by 24 viewport,
 * fills or strokes each one in white and returns the finished vector. Every property is lazy, so
 * an icon's path strings are only parsed and built the first time it is read, and that same
 * instance is returned afterwards.
 */
package dev.quadavio.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Icon paths on a 24-unit grid, converted lazily to white Compose [ImageVector]s.
 * Each part is (path data, stroke width, filled); unfilled parts are drawn as
 * round-capped strokes.
 */
object Icons {
    /**
     * Parts are added in argument order, so a later part draws over an earlier one. A filled part
     * ignores its width, which is why play passes 0f, and a stroked part gets no fill, only the
     * white stroke at width w.
     */
    private fun icon(name: String, vararg parts: Triple<String, Float, Boolean>): ImageVector {
        // A 24 by 24 viewport matches the path coordinates, and the 24 dp default size maps one
        // path unit to one dp; drawn at 48 dp, a 1.6 unit stroke becomes 3.2 dp wide.
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        for ((d, w, fill) in parts) {
            if (fill) b.addPath(addPathNodes(d), fill = SolidColor(Color.White))
            else b.addPath(addPathNodes(d), stroke = SolidColor(Color.White), strokeLineWidth = w,
                strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
        }
        return b.build()
    }

    /**
     * Default stroke width in viewport units, used by most icons, so changing it restyles all of
     * them at once; share, friends, link, chevDown and check use 1.8, chev 2.0, edit 1.7 and the
     * dots in servers 2.4.
     */
    private val stroke = 1.6f

    /**
     * Kotlin's default lazy is synchronized, so the first read from any thread builds the icon
     * once and every later read returns that same vector.
     */
    val home by lazy { icon("home", Triple("M3 10.5 12 3l9 7.5V19a2 2 0 0 1-2 2h-3.5v-6h-7v6H5a2 2 0 0 1-2-2v-8.5Z", stroke, false)) }
    /**
     * The only filled part in the set; its 0f width is never read because the fill branch ignores
     * it.
     */
    val play by lazy { icon("play", Triple("M6 4.5v15a1 1 0 0 0 1.5.86l12.5-7.5a1 1 0 0 0 0-1.72L7.5 3.64A1 1 0 0 0 6 4.5Z", 0f, true)) }
    /**
     * One closed outline drawn as a stroke, so its interior stays transparent rather than white.
     */
    val mods by lazy { icon("mods", Triple("M12.828 6.00096C12.9388 5.68791 12.999 5.35099 12.999 5C12.999 3.34315 11.6559 2 9.99904 2C8.34219 2 6.99904 3.34315 6.99904 5C6.99904 5.35099 7.05932 5.68791 7.17008 6.00096C4.88532 6.0093 3.66601 6.09039 2.87772 6.87868C2.08951 7.66689 2.00836 8.88603 2 11.1704C2.31251 11.06 2.64876 11 2.99904 11C4.6559 11 5.99904 12.3431 5.99904 14C5.99904 15.6569 4.6559 17 2.99904 17C2.64876 17 2.31251 16.94 2 16.8296C2.00836 19.114 2.08951 20.3331 2.87772 21.1213C3.66593 21.9095 4.88508 21.9907 7.16941 21.999C7.05908 21.6865 6.99904 21.3503 6.99904 21C6.99904 19.3431 8.34219 18 9.99904 18C11.6559 18 12.999 19.3431 12.999 21C12.999 21.3503 12.939 21.6865 12.8287 21.999C15.113 21.9907 16.3322 21.9095 17.1204 21.1213C17.9086 20.333 17.9897 19.1137 17.9981 16.829C18.3111 16.9397 18.648 17 18.999 17C20.6559 17 21.999 15.6569 21.999 14C21.999 12.3431 20.6559 11 18.999 11C18.648 11 18.3111 11.0603 17.9981 11.171C17.9897 8.88627 17.9086 7.66697 17.1204 6.87868C16.3321 6.09039 15.1128 6.0093 12.828 6.00096Z", stroke, false)) }
    /**
     * Six stroked parts sharing one width; some strings pack several subpaths with repeated M
     * commands, which strokes the same as splitting them into separate parts.
     */
    val settings by lazy { icon("settings",
        Triple("M2.99982 12.0002H10.9998", stroke, false),
        Triple("M13.9998 5.00015L20.9998 5.00015", stroke, false),
        Triple("M11.9998 19.0002L20.9998 19.0002", stroke, false),
        Triple("M2.99982 5.00015H9.99982M9.99982 5.00015V3.00015M9.99982 5.00015V7.00015", stroke, false),
        Triple("M2.99982 19.0002H7.99982M7.99982 19.0002V17.0002M7.99982 19.0002V21.0002", stroke, false),
        Triple("M14.9998 12.0002L20.9998 12.0002M14.9998 12.0002V10.0002M14.9998 12.0002V14.0002", stroke, false)) }
    val worlds by lazy { icon("worlds", Triple("M12 22C6.47715 22 2 17.5228 2 12C2 9.20746 3.14465 6.68227 4.99037 4.86802M12 22C11.037 21.2864 11.1907 20.4555 11.6738 19.6247C12.4166 18.3474 12.4166 18.3474 12.4166 16.6444C12.4166 14.9414 13.4286 14.1429 17 14.8571C18.6047 15.1781 19.7741 12.9609 21.8573 13.693M12 22C16.9458 22 21.053 18.4096 21.8573 13.693M21.8573 13.693C21.9511 13.1427 22 12.5771 22 12C22 7.11857 18.5024 3.05405 13.8766 2.17579M13.8766 2.17579C14.3872 3.11599 14.1816 4.23551 13.1027 4.66298C11.3429 5.3603 12.6029 6.64343 11.1035 7.4356C10.1038 7.96372 8.6044 7.83152 7.10496 6.24716C6.31517 5.41264 5.83966 4.95765 4.99037 4.86802M13.8766 2.17579C13.2687 2.06039 12.6414 2 12 2C9.26969 2 6.79495 3.09421 4.99037 4.86802", stroke, false)) }
    /**
     * The segments only 0.01 long get width 2.4 and round caps, so they render as small round
     * dots; with a much thinner stroke the dots would shrink to barely visible specks.
     */
    val servers by lazy { icon("servers",
        Triple("M5.5 3.5h13.0a2.5 2.5 0 0 1 2.5 2.5v2.0a2.5 2.5 0 0 1 -2.5 2.5h-13.0a2.5 2.5 0 0 1 -2.5 -2.5v-2.0a2.5 2.5 0 0 1 2.5 -2.5z", stroke, false),
        Triple("M5.5 13.5h13.0a2.5 2.5 0 0 1 2.5 2.5v2.0a2.5 2.5 0 0 1 -2.5 2.5h-13.0a2.5 2.5 0 0 1 -2.5 -2.5v-2.0a2.5 2.5 0 0 1 2.5 -2.5z", stroke, false),
        Triple("M7 7H7.01M7 17H7.01", 2.4f, false),
        Triple("M11 7H17M11 17H17", stroke, false)) }
    /**
     * Both strokes live in one part as two subpaths.
     */
    val plus by lazy { icon("plus", Triple("M12 4V20M20 12H4", stroke, false)) }
    val copy by lazy { icon("copy",
        Triple("M7.5 14.5C7.5 11.2002 7.5 9.55025 8.52513 8.52513C9.55025 7.5 11.2002 7.5 14.5 7.5C17.7998 7.5 19.4497 7.5 20.4749 8.52513C21.5 9.55025 21.5 11.2002 21.5 14.5C21.5 17.7998 21.5 19.4497 20.4749 20.4749C19.4497 21.5 17.7998 21.5 14.5 21.5C11.2002 21.5 9.55025 21.5 8.52513 20.4749C7.5 19.4497 7.5 17.7998 7.5 14.5Z", stroke, false),
        Triple("M7.5 16.5C6.10355 16.5 5.40533 16.5 4.84402 16.3036C3.83866 15.9518 3.0482 15.1613 2.69641 14.156C2.5 13.5947 2.5 12.8964 2.5 11.5V9.5C2.5 6.20017 2.5 4.55025 3.52513 3.52513C4.55025 2.5 6.20017 2.5 9.5 2.5H11.5C12.8964 2.5 13.5947 2.5 14.156 2.69641C15.1613 3.0482 15.9518 3.83866 16.3036 4.84402C16.5 5.40533 16.5 6.10355 16.5 7.5", stroke, false)) }
    val trash by lazy { icon("trash",
        Triple("M18.8516 16.3743L19.5 6H4.5L5.14839 16.3743C5.315 19.0401 5.39831 20.373 6.26426 21.1865C7.13021 22 8.46571 22 11.1367 22H12.8633C15.5343 22 16.8698 22 17.7357 21.1865C18.6017 20.373 18.685 19.0401 18.8516 16.3743Z", stroke, false),
        Triple("M16 6H21M16 6L15.3778 4.34082C15.0007 3.33524 14.8122 2.83245 14.4402 2.50292C14.3213 2.39765 14.1904 2.3069 14.0501 2.2326C13.6109 2 13.074 2 12 2C10.926 2 10.3891 2 9.9499 2.2326C9.8096 2.3069 9.67865 2.39765 9.55982 2.50292C9.18783 2.83245 8.99928 3.33524 8.62219 4.34082L8 6M16 6H8M3 6H8", stroke, false),
        Triple("M9.5 11V17M14.5 11V17", stroke, false)) }
    /**
     * The two strokes are passed as separate parts, which renders the same as plus's single part
     * with two subpaths, because both get identical stroke settings.
     */
    val close by lazy { icon("close", Triple("M18.9991 19L5 5.00098", stroke, false), Triple("M19 5L5.00092 18.999", stroke, false)) }
    val back by lazy { icon("back", Triple("M15 6S9 10.42 9 12s6 6 6 6", stroke, false)) }
    val arrowRight by lazy { icon("arrow_right", Triple("M9.00005 6C9.00005 6 15 10.4189 15 12C15 13.5812 9 18 9 18", stroke, false)) }
    /**
     * The lens circle is written as two half arcs, since a single SVG arc cannot draw a full
     * circle from a point back to that same point.
     */
    val search by lazy { icon("search", Triple("M3.5 11.0a7.5 7.5 0 1 0 15.0 0a7.5 7.5 0 1 0 -15.0 0z", stroke, false), Triple("M16.5 16.5L21 21", stroke, false)) }
    val refresh by lazy { icon("refresh", Triple("M20.0092 2V5.13219C20.0092 5.42605 19.6418 5.55908 19.4537 5.33333C17.6226 3.2875 14.9617 2 12 2C6.47715 2 2 6.47715 2 12C2 17.5228 6.47715 22 12 22C17.5228 22 22 17.5228 22 12", stroke, false)) }
    /**
     * The circle uses the same two-arc form as search; the last part pairs a tiny segment with a
     * small closed loop so the dot stays visible at the default width.
     */
    val info by lazy { icon("info",
        Triple("M2.0 12.0a10.0 10.0 0 1 0 20.0 0a10.0 10.0 0 1 0 -20.0 0z", stroke, false),
        Triple("M12 16V12", stroke, false),
        Triple("M12.125 8.25H12M12.25 8.25C12.25 8.11193 12.1381 8 12 8C11.8619 8 11.75 8.11193 11.75 8.25C11.75 8.38807 11.8619 8.5 12 8.5C12.1381 8.5 12.25 8.38807 12.25 8.25Z", stroke, false)) }
    val share by lazy { icon("share", Triple("M12 15V3m0 0L7.5 7.5M12 3l4.5 4.5M5 12v6.5A2.5 2.5 0 0 0 7.5 21h9a2.5 2.5 0 0 0 2.5-2.5V12", 1.8f, false)) }
    val friends by lazy { icon("friends", Triple("M9 4.5a3.5 3.5 0 1 1 0 7a3.5 3.5 0 1 1 0-7z", 1.8f, false), Triple("M2.5 20c.6-3.4 3.2-5.5 6.5-5.5s5.9 2.1 6.5 5.5M16 4.8a3.5 3.5 0 0 1 0 6.4M18 14.8c1.9.7 3.2 2.5 3.5 5.2", 1.8f, false)) }
    val link by lazy { icon("link", Triple("M10 14a4.5 4.5 0 0 0 6.4 0l3.2-3.2a4.5 4.5 0 0 0-6.4-6.4L12 5.6M14 10a4.5 4.5 0 0 0-6.4 0l-3.2 3.2a4.5 4.5 0 0 0 6.4 6.4l1.2-1.2", 1.8f, false)) }
    val chev by lazy { icon("chev", Triple("M9 5l7 7-7 7", 2.0f, false)) }
    val edit by lazy { icon("edit", Triple("M4 20h4L19 9l-4-4L4 16v4zM14 6l4 4", 1.7f, false)) }
    val library by lazy { icon("library",
        Triple("M4 5.5A1.5 1.5 0 0 1 5.5 4h3A1.5 1.5 0 0 1 10 5.5v13A1.5 1.5 0 0 1 8.5 20h-3A1.5 1.5 0 0 1 4 18.5z", stroke, false),
        Triple("M14.2 5.2l2.9-.8a1.5 1.5 0 0 1 1.84 1.05l3.4 12.6a1.5 1.5 0 0 1-1.05 1.84l-2.9.8a1.5 1.5 0 0 1-1.84-1.05l-3.4-12.6a1.5 1.5 0 0 1 1.05-1.84z", stroke, false),
        Triple("M4 9h6M4 15h6", stroke, false)) }
    /**
     * Reuses the exact circle string from info.
     */
    val discover by lazy { icon("discover",
        Triple("M2.0 12.0a10.0 10.0 0 1 0 20.0 0a10.0 10.0 0 1 0 -20.0 0z", stroke, false),
        Triple("M15.6 8.4L13.4 13.4L8.4 15.6L10.6 10.6L15.6 8.4Z", stroke, false)) }
    val chevDown by lazy { icon("chev_down", Triple("M7 10l5 5 5-5", 1.8f, false)) }
    val download by lazy { icon("download",
        Triple("M16.9504 12.1817C17.1981 12.814 16.5076 13.5726 15.1267 15.0899C13.6702 16.6902 12.9201 17.4904 12 17.5C11.0799 17.4904 10.3298 16.6902 8.87331 15.0899C7.49239 13.5726 6.80193 12.814 7.04964 12.1817C7.05868 12.1586 7.06851 12.1359 7.0791 12.1135C7.34928 11.542 8.24477 11.5029 10 11.5002V4.99998C10 4.53501 10 4.30253 10.0511 4.11179C10.1898 3.59414 10.5941 3.1898 11.1118 3.05111C11.3025 3 11.535 3 12 3C12.4649 3 12.6974 3 12.8882 3.05111C13.4058 3.1898 13.8102 3.59414 13.9489 4.11179C14 4.30253 14 4.53501 14 4.99998V11.5002C15.7552 11.5029 16.6507 11.542 16.9209 12.1135C16.9315 12.1359 16.9413 12.1586 16.9504 12.1817Z", stroke, false),
        Triple("M5.00006 21H19.0001", stroke, false)) }
    /**
     * Adding an icon only takes another lazy property that calls icon with its parts; nothing else
     * in this object lists the icons.
     */
    val check by lazy { icon("check", Triple("M5 14L8.5 17.5L19 6.5", 1.8f, false)) }
}
