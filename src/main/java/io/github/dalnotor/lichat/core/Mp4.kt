package io.github.dalnotor.lichat.core

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Entfernt udta- und meta-Kästen aus einem MP4 und passt die
 * stco/co64-Offsets an, falls moov vor mdat liegt und dabei kleiner wird.
 */
object Mp4 {

    /** Kästen, die weitere Kästen enthalten */
    private val CONTAINERS = setOf("moov", "trak", "mdia", "minf", "stbl", "edts", "dinf")

    /** riskante Metadaten-Unterbäume, werden herausgekappt */
    private val DROP = setOf("udta", "meta")

    /**
     * Start and size are byte positions in the whole file. Header is 8, or 16 when the size comes
     * from the 64-bit field.
     */
    private class Box(val type: String, val start: Int, val size: Int, val header: Int)

    private fun boxes(data: ByteArray, from: Int, to: Int): MutableList<Box> {
        val result = mutableListOf<Box>()
        var at = from
        while (at + 8 <= to) {
            // The 32-bit size is read unsigned. A value of 1 means a 64-bit size follows the type,
            // and 0 means the box runs to the end of the range.
            var size = ByteBuffer.wrap(data, at, to - at).int.toLong() and 0xFFFFFFFFL
            val type = String(data, at + 4, 4, Charsets.ISO_8859_1)
            var header = 8
            if (size == 1L) { size = ByteBuffer.wrap(data, at + 8, 8).long; header = 16 }
            if (size == 0L) size = (to - at).toLong()                 // bis Bereichsende
            // A size below the header or past the range end throws, so each step advances at least
            // 8 bytes and stays inside from..to.
            require(size >= header && at + size <= to) { "MP4 kaputt bei $type" }
            result += Box(type, at, size.toInt(), header)
            at += size.toInt()
        }
        return result
    }

    /**
     * Metadatenfreies MP4. Ohne moov-Kasten geht das Original unverändert
     * zurück; bei kaputter Struktur wirft die Funktion.
     */
    fun withoutMetadata(data: ByteArray): ByteArray {
        val top = boxes(data, 0, data.size)
        val moov = top.firstOrNull { it.type == "moov" } ?: return data
        // liegt mdat vor moov, bleiben die Offsets
        // unter jedem Rewrite gleich - dann auch nichts verschieben
        val mdat = top.firstOrNull { it.type == "mdat" }
        val cleaned = rewrite(data, moov)
        // Bytes removed from moov. For example, 5000 bytes shrinking to 4200 gives delta 800, so
        // every chunk offset into the following mdat drops by 800.
        val delta = moov.size - cleaned.size
        // Only the rewritten copy is shifted; the input array is never modified.
        if (delta != 0 && mdat != null && moov.start < mdat.start) shiftOffsets(cleaned, -delta.toLong())
        return ByteArrayOutputStream(data.size).also { out ->
            for (box in top) {
                if (box === moov) out.write(cleaned)
                else out.write(data, box.start, box.size)      // übrige Kästen unverändert
            }
        }.toByteArray()
    }

    private fun rewrite(data: ByteArray, box: Box): ByteArray {
        // Leaf boxes, stco and co64 included, are copied byte for byte. Only containers are
        // rebuilt.
        if (box.type !in CONTAINERS) return data.copyOfRange(box.start, box.start + box.size)
        val body = ByteArrayOutputStream()
        for (child in boxes(data, box.start + box.header, box.start + box.size)) {
            if (child.type !in DROP) body.write(rewrite(data, child))
        }
        val content = body.toByteArray()
        // Rebuilt containers always get a plain 8-byte header. A shrinking 16-byte header
        // therefore counts toward delta as well.
        return ByteBuffer.allocate(8 + content.size)
            .putInt(8 + content.size).put(box.type.toByteArray(Charsets.ISO_8859_1)).put(content).array()
    }

    /** stco/co64-Offsets im Bereich from..to um delta verschieben */
    private fun shiftOffsetsWalk(data: ByteArray, delta: Long, from: Int, to: Int) {
        for (box in boxes(data, from, to)) {
            when {
                box.type in CONTAINERS ->
                    shiftOffsetsWalk(data, delta, box.start + box.header, box.start + box.size)
                // stco: Version/Flags, Anzahl, dann die Dateioffsets
                box.type == "stco" -> {
                    val b = ByteBuffer.wrap(data)
                    val count = b.getInt(box.start + box.header + 4)
                    for (j in 0 until count) {
                        val pos = box.start + box.header + 8 + j * 4
                        // Offsets are treated as unsigned 32-bit values before delta is added.
                        b.putInt(pos, ((b.getInt(pos).toLong() and 0xFFFFFFFFL) + delta).toInt())
                    }
                }
                box.type == "co64" -> {
                    val b = ByteBuffer.wrap(data)
                    val count = b.getInt(box.start + box.header + 4)
                    for (j in 0 until count) {
                        // co64 entries are 8 bytes wide and stco entries 4. Both tables start
                        // after version/flags and the entry count, 4 bytes each.
                        val pos = box.start + box.header + 8 + j * 8
                        b.putLong(pos, b.getLong(pos) + delta)
                    }
                }
            }
        }
    }

    /** moov ist hier schon neu geschrieben; sein eigener Kopf wird übersprungen */
    private fun shiftOffsets(moov: ByteArray, delta: Long) = shiftOffsetsWalk(moov, delta, 8, moov.size)
}
