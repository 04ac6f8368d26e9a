/*
 * Renders the typing indicator. typingLabel turns the list of people typing into a German
 * sentence. TypingBubble draws three dots whose opacity pulses in a travelling wave while
 * TypingAnimation.running is true, and holds them still otherwise. The label is shown above the
 * bubble only in groups; in other chats it is passed in but not drawn.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.math.sin

/** „Anna tippt …“, „Anna und Ben tippen …“, „Anna, Ben und 2 weitere tippen …“. */
fun typingLabel(names: List<String>): String = when (names.size) {
    // An empty list yields an empty string rather than a sentence.
    0 -> ""
    1 -> "${names[0]} tippt …"
    // Two names are joined with "und". The next branch names only the first two and counts the
    // rest, so five names give "…, … und 3 weitere tippen …".
    2 -> "${names[0]} und ${names[1]} tippen …"
    else -> "${names[0]}, ${names[1]} und ${names.size - 2} weitere tippen …"
}

/** Drei pulsierende Punkte in einer Blase; in Gruppen steht darüber, wer tippt. */
@Composable
fun TypingBubble(isGroup: Boolean, label: String) {
    val colors = palette()
    // With the animation off, the phase stays 0. The first dot sits at sin(0)=0 and the other two
    // at negative sines clamped to 0, so all three rest at alpha .35.
    val phase = if (TypingAnimation.running) {
        val transition = rememberInfiniteTransition(label = "Tippen")
        // t runs linearly from 0 to 1 every 1200 ms and then restarts at 0. Because the sine below
        // has a period of 1 in t, the restart causes no visible jump.
        val t by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "t")
        t
    } else 0f
    Column(Modifier.padding(horizontal = 8.dp)) {
        // Only groups show the name label above the bubble.
        if (isGroup) BasicText(label, Modifier.padding(start = 4.dp, bottom = 2.dp), style(11f, 400, colors.secondary))
        Row(Modifier.clip(RoundedCornerShape(18.dp)).background(colors.theirs).padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            // Each dot lags the one before it by .15 of the cycle (180 ms), so the pulse travels
            // left to right. Only the positive half of the sine lifts a dot, so each dot is bright
            // for half the cycle and rests at .35 for the other half. For example, at t=.4 the
            // middle dot gets sin(.25·2π)=1 and full alpha .35+.65=1.
            repeat(3) { i ->
                val lift = sin(((phase - i * .15f) * 2 * Math.PI)).toFloat().coerceAtLeast(0f)
                Box(Modifier.size(8.dp).alpha(.35f + .65f * lift).clip(CircleShape).background(colors.secondary))
            }
        }
    }
}
