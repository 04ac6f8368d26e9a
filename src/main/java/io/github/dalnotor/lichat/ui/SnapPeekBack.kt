/*
 * Moves the peek offset down by delta at once, with no animation, and clamps it to 0..max.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapPeekBack(peek: Animatable<Float, AnimationVector1D>, delta: Float, max: Float) {
    peek.snapTo((peek.value - delta).coerceIn(0f, max))
}
