/*
 * Provides the palette through a static composition local, which falls back to Palette(false) when
 * no provider is set, and builds text styles in the bundled Inter font.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import io.github.dalnotor.lichat.R

val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { Palette(false) }

val Inter = FontFamily(Font(R.font.inter))

@Composable
fun palette(): Palette = LocalPalette.current

/**
 * Sizes of 28 sp and above get -0.6 sp letter spacing, so style(32f) is tightened while style(16f)
 * keeps 0.
 */
fun style(size: Float, weight: Int = 400, color: Color = Color.Unspecified) =
    TextStyle(
        color = color,
        fontSize = size.sp,
        fontWeight = FontWeight(weight),
        fontFamily = Inter,
        letterSpacing = if (size >= 28f) (-0.6).sp else 0.sp
    )
