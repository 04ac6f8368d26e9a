/*
 * Springs drop back to 0 with damping 0.2 and stiffness 900, overshooting and bouncing before
 * rest.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun settleDrop(drop: Animatable<Float, AnimationVector1D>) {
    drop.animateTo(0f, spring(dampingRatio = 0.2f, stiffness = 900f))
}
