package io.github.dalnotor.lichat.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Dekodieren, Aufrichten, Verkleinern und JPEG-Kodieren von Bildern.
 */
object Pictures {

    /** längste Seite eines Fotos in Pixeln */
    const val PHOTO_PX = 2048
    /**
     * Side length of the square JPEG from prepare.
     */
    const val PX = 512

    /**
     * Dekodiert nur so groß, wie es für [longest] nötig ist,
     * und dreht das Bild nach der EXIF-Angabe aufrecht.
     */
    private fun upright(source: ByteArray, longest: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // The bounds pass reads only the header. A non-positive width means the data did not
        // decode as an image.
        if (bounds.outWidth <= 0) throw LiChatException("Kein Bild")
        var sample = 1
        // Sample stays a power of two and only doubles while the decode still reaches longest. For
        // example, 9000 px with longest 2048 gives sample 4, which decodes to 2250 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= longest) sample *= 2

        val bitmap = BitmapFactory.decodeByteArray(
            source, 0, source.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw LiChatException("Kein Bild")
        // Missing or unreadable EXIF counts as no rotation and does not fail the decode.
        val degrees = runCatching {
            ExifInterface(ByteArrayInputStream(source)).rotationDegrees
        }.getOrDefault(0)
        return if (degrees == 0) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height,
            Matrix().apply { postRotate(degrees.toFloat()) }, true,
        )
    }

    // verkleinert auf höchstens longest Pixel an der längsten Seite
    private fun fit(bitmap: Bitmap, longest: Int): Bitmap {
        // The factor is capped at 1, so smaller images are never enlarged.
        val factor = minOf(1f, longest.toFloat() / maxOf(bitmap.width, bitmap.height))
        return if (factor >= 1f) bitmap else Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * factor).toInt().coerceAtLeast(1),
            (bitmap.height * factor).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun jpeg(bitmap: Bitmap, quality: Int) =
        ByteArrayOutputStream().also {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)
        }.toByteArray()

    /** Bild für den Markup-Editor, aufrecht und höchstens [PHOTO_PX] groß. */
    fun forMarkup(source: ByteArray): Bitmap = fit(upright(source, PHOTO_PX), PHOTO_PX)

    /** Bild aus dem Editor zurück als JPEG. */
    fun encode(bitmap: Bitmap): ByteArray = jpeg(bitmap, 92)

    /**
     * Neu kodiertes, aufrechtes JPEG ohne Metadaten, praktisch in voller Größe.
     */
    fun withoutMetadata(source: ByteArray): ByteArray =
        jpeg(upright(source, Int.MAX_VALUE / 4), 95)

    /** Foto und Vorschaubild als JPEG. */
    fun photo(source: ByteArray): Pair<ByteArray, ByteArray> {
        val big = fit(upright(source, PHOTO_PX), PHOTO_PX)
        // The preview is scaled from the already reduced photo, not decoded again.
        val preview = fit(big, 320)
        return jpeg(big, 85) to jpeg(preview, 70)
    }

    /**
     * Vorschaubild aus dem Video bei 0,5 s; null, wenn kein Bild zu bekommen ist.
     */
    fun videoPreview(file: File): ByteArray? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // Time is in microseconds, so 500000 means half a second.
            retriever.getFrameAtTime(500_000L)
                ?.let { jpeg(fit(it, 320), 70) }
        } finally {
            // Release runs even when setDataSource or the frame grab throws, and runCatching turns
            // that failure into null.
            retriever.release()
        }
    }.getOrNull()

    /**
     * Quadratisches JPEG von [PX] mal [PX] Pixeln, mittig beschnitten.
     */
    fun prepare(source: ByteArray): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        if (bounds.outWidth <= 0) throw LiChatException("Kein Bild")

        // nur so groß dekodieren, dass die kürzere Seite noch mindestens PX hat
        var sample = 1
        // Sampling here goes by the shorter side, so the crop keeps at least PX pixels. For
        // example, 3000x2000 gives sample 2, decoding to 1500x1000.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PX) sample *= 2

        val bitmap = BitmapFactory.decodeByteArray(
            source, 0, source.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: throw LiChatException("Kein Bild")

        // nach EXIF aufrecht drehen
        val degrees = runCatching {
            ExifInterface(ByteArrayInputStream(source)).rotationDegrees
        }.getOrDefault(0)
        val upright = if (degrees == 0) bitmap else Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height,
            Matrix().apply { postRotate(degrees.toFloat()) }, true
        )

        // mittiger quadratischer Ausschnitt
        val side = minOf(upright.width, upright.height)
        // An odd surplus leaves the extra pixel on the right or bottom.
        val square = Bitmap.createBitmap(
            upright, (upright.width - side) / 2, (upright.height - side) / 2, side, side
        )
        // This always scales to PX by PX, so a shorter side below PX gets enlarged.
        val scaled = Bitmap.createScaledBitmap(square, PX, PX, true)
        return ByteArrayOutputStream().also { out ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 82, out)
        }.toByteArray()
    }
}
