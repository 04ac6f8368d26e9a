/*
 * Holds one fixed set of Compose colors for light or dark mode, each chosen once at construction
 * from dark, so switching modes needs a new Palette.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.ui.graphics.Color

/** Die Farben fuer hellen bzw. dunklen Modus. */
class Palette(val dark: Boolean) {
    val background = if (dark) Color.Black else Color.White
    val grouped = if (dark) Color.Black else Color(0xFFF2F2F7)
    val cell = if (dark) Color(0xFF1C1C1E) else Color.White
    val label = if (dark) Color.White else Color.Black
    /**
     * The top byte of each ARGB value is alpha, so these colors are partly transparent over
     * whatever lies beneath.
     */
    val secondary = Color(if (dark) 0x99ebebf5L else 0x993c3c43L)
    val tertiary = Color(if (dark) 0x4debebf5L else 0x4d3c3c43L)
    val separator = Color(if (dark) 0xFF38383aL else 0xFFc6c6c8L)
    val fill = Color(if (dark) 0x3d767680L else 0x1f767680L)
    val blue = Color(if (dark) 0xFF0A84FFL else 0xFF007AFFL)
    val red = Color(if (dark) 0xFFFF453AL else 0xFFFF3B30L)
    val green = Color(if (dark) 0xFF30D158L else 0xFF34C759L)
    val orange = Color(if (dark) 0xFFFF9F0AL else 0xFFFF9500L)
    val theirs = Color(if (dark) 0xFF26252AL else 0xFFe9e9ebL)
    val bar = Color(if (dark) 0xFF121212L else 0xFFf9f9f9L)
    /**
     * These two colors ignore the mode.
     */
    val avatarTop = Color(0xFFA5ABB8)
    val avatarBottom = Color(0xFF858994)
}
