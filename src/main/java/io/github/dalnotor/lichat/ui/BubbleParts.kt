/*
 * Starts the scale and drop animations as concurrent coroutines; the returned Job tracks only the
 * drop one, though both stay children of the receiver scope.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchBubbleParts(scale: Animatable<Float, AnimationVector1D>, drop: Animatable<Float, AnimationVector1D>): Job {
    launch { animateScaleToOne(scale) }
    return launch { settleDrop(drop) }
}
