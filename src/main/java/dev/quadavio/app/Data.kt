package dev.quadavio.app

import java.io.DataInputStream

// Skips exactly n bytes, reading single bytes whenever skip() makes no progress. It has its own
// name because DataInputStream.skipNBytes, which a same-named extension can't replace, needs API 34.
internal fun DataInputStream.skipFully(n: Long) {
    var left = n
    while (left > 0) {
        val skipped = skip(left)
        // skip() can return 0 before the end. read() forces progress, and at end of stream it
        // still counts, so the loop ends.
        if (skipped <= 0) {
            read()
            left--
            continue
        }
        left -= skipped
    }
}
