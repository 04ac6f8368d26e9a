/*
 * Plays one bubble effect on the shared scale and drop animatables, picked by kind, then clears
 * the global Effects.bubble marker.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/** Spielt die Blasen-Animation je nach Art ab und gibt danach den laufenden Effekt frei. */
suspend fun playBubble(
    playing: Pair<String, Int>?,
    allowed: Boolean,
    kind: String?,
    scale: Animatable<Float, AnimationVector1D>,
    drop: Animatable<Float, AnimationVector1D>,
) {
    // Returns early without clearing Effects.bubble, so a disallowed or absent effect leaves the
    // marker as is.
    if (playing == null || !allowed) return
    // An unknown or null kind animates nothing but still clears; for "knall", coroutineScope waits
    // until both launched animations finish.
    when (kind) {
        "sanft" -> { scale.snapTo(0.55f); delay(250); scale.animateTo(1f, tween(1600, easing = FastOutSlowInEasing)) }
        "knall" -> { scale.snapTo(2.6f); drop.snapTo(-60f); coroutineScope { launchBubbleParts(scale, drop) } }
        "laut" -> { scale.animateTo(1.9f, tween(220, easing = FastOutSlowInEasing)); delay(350); scale.animateTo(1f, spring(dampingRatio = 0.5f)) }
    }
    // Clears only if the marker still equals this pair, so a newer effect set meanwhile survives.
    if (Effects.bubble == playing) Effects.bubble = null
}
