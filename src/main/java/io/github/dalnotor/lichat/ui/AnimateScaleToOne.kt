/*
 * Tweens the given scale linearly to 1 over 260 milliseconds, suspending until done.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun animateScaleToOne(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(1f, tween(260, easing = LinearEasing))
}
