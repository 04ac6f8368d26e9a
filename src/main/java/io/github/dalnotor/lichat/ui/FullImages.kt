/*
 * Decodes image bytes to bitmaps no larger than needed and keeps up to 24 entries in a shared LRU
 * cache.
 */
package io.github.dalnotor.lichat.ui

import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlin.math.max

object FullImages {
    const val PIXELS = 900
    val cache = LruCache<String, ImageBitmap>(24)

    /** Dekodiert Bild-Bytes mit Power-of-two-Subsampling zur ImageBitmap,
     *  null = nicht dekodierbar. */
    fun decode(bytes: ByteArray, target: Int = PIXELS): ImageBitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Doubles the sample while half the size still reaches target, e.g. 4000 px at 900 gives
        // 4, decoding to 1000 px; failed bounds leave 1.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
    }
}
