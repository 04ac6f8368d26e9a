package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Suspends until the peek offset animates back to zero, like animatePeekReset.
 */
internal suspend fun animatePeekReset2(peek: Animatable<Float, AnimationVector1D>) {
    peek.animateTo(0f)
}
