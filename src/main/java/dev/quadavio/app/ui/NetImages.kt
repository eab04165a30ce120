/*
 * Fetches HTTPS images, decodes them at a power-of-two reduced scale and keeps them in a
 * size-bounded cache keyed by size and URL; cached only reads that cache, while load fills it.
 */
package dev.quadavio.app.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.quadavio.app.Net
import java.util.Collections

/**
 * Cached network-image loader. Only `https://` URLs are fetched, downloads are
 * byte-capped, and URLs that failed once are not retried.
 */
object NetImages {
    /**
     * Capacity is 24 MiB, counted as 4 bytes per pixel.
     */
    private val cache: LruCache<String, ImageBitmap> = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
    }
    /**
     * Keyed by URL alone, so a failure at one size blocks every size, and entries are never
     * removed.
     */
    private val failed = Collections.synchronizedSet(HashSet<String>())

    fun cached(url: String, max: Int): ImageBitmap? = cache["$max|$url"]

    /** Fetch + decode (downsampled to ~[max]px); null on failure. */
    fun load(url: String, max: Int): ImageBitmap? {
        if (!url.startsWith("https://")) return null
        val key = "$max|$url"
        cache[key]?.let { return it }
        if (url in failed) return null
        val bmp = runCatching {
            val data = Net.bytes(url, 8L * 1024 * 1024)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            var sample = 1
            // Doubles the sample while the result would stay at least max wide and max/2 tall: a
            // 2000x1000 image with max 256 gives sample 4, which decodes to 500x250.
            while (bounds.outWidth / (sample * 2) >= max && bounds.outHeight / (sample * 2) >= max / 2) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeByteArray(data, 0, data.size, opts)?.asImageBitmap()
        }.getOrNull()
        if (bmp == null) failed.add(url) else cache.put(key, bmp)
        return bmp
    }
}
