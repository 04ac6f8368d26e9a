package io.github.dalnotor.lichat.core

import java.io.ByteArrayOutputStream

/**
 * Entfernt Kommentar-, Anwendungs- und Klartext-Blöcke aus einem GIF. Bilder,
 * Paletten, Grafiksteuerung und die NETSCAPE-Schleife bleiben.
 */
object Gif {

    /** Anwendungsblöcke, die die Wiederholung der Animation tragen */
    private val LOOP = setOf("NETSCAPE2.0", "ANIMEXTS1.0")

    fun isGif(bytes: ByteArray): Boolean =
        bytes.size >= 6 && String(bytes, 0, 6, Charsets.ISO_8859_1).let { it == "GIF87a" || it == "GIF89a" }

    /** Metadatenfreies GIF; bei kaputter Struktur wirft die Funktion. */
    fun withoutMetadata(bytes: ByteArray): ByteArray {
        require(isGif(bytes) && bytes.size >= 13) { "Kein GIF" }
        val out = ByteArrayOutputStream(bytes.size)
        // Header, logical screen descriptor and the global palette (3 * 2^(n+1) bytes) stay as they are.
        var at = 13 + palette(bytes[10])
        out.write(bytes, 0, at)
        // A graphic control block is held back until its image or plain text block shows which one it belongs to.
        var control: ByteArray? = null
        while (at < bytes.size && bytes[at] != TRAILER) {
            val start = at
            when (bytes[at]) {
                IMAGE -> {
                    require(at + 10 <= bytes.size) { "GIF kaputt bei $at" }
                    at = subBlocks(bytes, at + 10 + palette(bytes[at + 9]) + 1)
                    control?.let(out::write)
                    control = null
                    out.write(bytes, start, at - start)
                }
                EXTENSION -> {
                    require(at + 2 <= bytes.size) { "GIF kaputt bei $at" }
                    val label = bytes[at + 1]
                    at = subBlocks(bytes, at + 2)
                    when {
                        label == CONTROL -> control = bytes.copyOfRange(start, at)
                        label == APPLICATION && bytes[start + 2] == 11.toByte() &&
                            String(bytes, start + 3, 11, Charsets.ISO_8859_1) in LOOP -> out.write(bytes, start, at - start)
                        // Plain text is drawn like an image, so its graphic control goes with it.
                        label == PLAIN_TEXT -> control = null
                    }
                }
                else -> throw IllegalArgumentException("GIF kaputt bei $at")
            }
        }
        out.write(TRAILER.toInt())
        return out.toByteArray()
    }

    private fun palette(packed: Byte): Int =
        if (packed.toInt() and 0x80 != 0) 3 shl ((packed.toInt() and 7) + 1) else 0

    /** Position nach der Folge von Unterblöcken (Länge + Daten), die mit einem 0-Byte endet */
    private fun subBlocks(bytes: ByteArray, from: Int): Int {
        var at = from
        while (true) {
            require(at < bytes.size) { "GIF kaputt bei $at" }
            val size = bytes[at].toInt() and 0xFF
            at += 1 + size
            if (size == 0) return at
        }
    }

    private const val EXTENSION: Byte = 0x21
    private const val IMAGE: Byte = 0x2C
    private const val TRAILER: Byte = 0x3B
    private const val CONTROL: Byte = 0xF9.toByte()
    private const val APPLICATION: Byte = 0xFF.toByte()
    private const val PLAIN_TEXT: Byte = 0x01
}
