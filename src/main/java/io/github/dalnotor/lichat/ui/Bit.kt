/*
 * One ScreenEffect particle: fractional start position, velocity, colour, size, spin and delay.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.ui.graphics.Color

internal data class Bit(val x: Float, val y: Float, val vx: Float, val vy: Float, val color: Color, val size: Float, val spin: Float, val delay: Float)
