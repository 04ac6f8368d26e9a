/*
 * Animates the peek offset back to zero with the default animation spec.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun animatePeekReset(peek: Animatable<Float, AnimationVector1D>) {
    peek.animateTo(0f)
}
