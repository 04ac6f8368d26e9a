package io.github.dalnotor.lichat.ui

import androidx.compose.ui.geometry.Offset

/** Eine Markierung im Bild: Strich, Sticker, Beschriftung oder Form. */
sealed class Mark {
    data class Stroke(
        val points: List<Offset>, val color: Int, val width: Float,
        val marker: Boolean
    ) : Mark()
    /**
     * Stickers and labels are anchored at one point.
     */
    data class Sticker(val emoji: String, val at: Offset, val size: Float) : Mark()
    data class Label(val text: String, val at: Offset, val color: Int, val size: Float) : Mark()
    /**
     * Shapes keep only two points, a and b, and their Tool kind.
     */
    data class Shape(
        val kind: Tool, val a: Offset, val b: Offset, val color: Int, val width: Float
    ) : Mark()
}
