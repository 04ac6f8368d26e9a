/*
 * Plays one-shot message effects. The shared Effects object turns each play call into a (key,
 * nonce) pair. bubbleEffect watches that pair and animates one bubble's scale and offset.
 * textEffect loops an endless animation picked only by the kind, and ScreenEffect draws a seeded
 * particle canvas for 3.2 s before calling onDone. EffectSheet previews the chosen effect through
 * the same paths by writing Effects.bubble under the id "vorschau" or by keying ScreenEffect on
 * its own run counter. Each animation here is skipped when motionAllowed is false.
 */
package io.github.dalnotor.lichat.ui

import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.EFFECTS
import io.github.dalnotor.lichat.core.SCREEN_EFFECTS
import io.github.dalnotor.lichat.core.TEXT_EFFECTS
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

// One-shot chat effects. `played` records which message ids have played; a fresh play
// mints a new nonce so the same effect can fire again for the same bubble.
object Effects {
    /**
     * Snapshot-state list of ids passed to play; each id is added at most once and nothing here
     * removes one.
     */
    val played = mutableStateListOf<String>()
    /**
     * bubbleEffect compares first with its own mid; EffectSheet also writes this field directly
     * with the id "vorschau".
     */
    var bubble by mutableStateOf<Pair<String, Int>?>(null) // (mid, nonce)
    var screen by mutableStateOf<Pair<String, Int>?>(null) // (kind, nonce)

    /**
     * Incremented on every play, so repeated plays of the same mid or kind still give unequal
     * pairs and restart keyed effects.
     */
    private var count = 0
    fun play(mid: String, kind: String) {
        if (mid !in played) played.add(mid)
        count++
        when {
            // Screen kinds win if a kind is in both sets. Text kinds set neither field, since
            // textEffect animates from the kind alone. Every other kind goes to bubble. Example:
            // count 4, then play("m1", "knall") sets bubble to ("m1", 5).
            kind in SCREEN_EFFECTS -> screen = kind to count
            kind !in TEXT_EFFECTS -> bubble = mid to count
        }
    }
}

/**
 * Pairs a tab label with its effect kinds; EffectSheet reads second[0] of the first group and of
 * each selected group, so no group may be empty.
 */
internal val EFFECT_GROUPS = listOf("Blase" to listOf("knall", "laut", "sanft", "tinte"),
    "Bildschirm" to listOf("konfetti", "ballons", "liebe", "feuerwerk"),
    "Text" to listOf("gross", "klein", "schuetteln", "nicken", "zittern"))

// False when the system animator duration scale is switched off.
@Composable
internal fun motionAllowed() = LocalContext.current.run { remember { runCatching {
    // A scale of 0 gives false and any positive scale gives true. A failed read counts as allowed.
    // The value is remembered once per call site, so a later settings change is not seen there.
    Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0 }.getOrDefault(true) }
}

/**
 * composed gives every call site its own Animatables, so two bubbles never share scale or offset.
 */
internal fun Modifier.bubbleEffect(kind: String?, mid: String) = composed {
    // Non-null only while Effects.bubble names this mid; other bubbles see null.
    val live = Effects.bubble?.takeIf { it.first == mid }
    // Scale 1 and offset 0 are the identity transform, used whenever no effect is running.
    val scale = remember { Animatable(1f) }
    val offset = remember { Animatable(0f) }
    val motion = motionAllowed()
    // Keyed on the whole pair, so a pair with the same id but a new second part plays the effect
    // again.
    // playBubble plays knall, laut and sanft, and then frees Effects.bubble, so the bubble does not
    // play again when its row comes back into the list.
    LaunchedEffect(live) {
        // "tinte" shakes first: two swings to +10 and −10 of 130 ms each, about 520 ms in all,
        // before playBubble runs. It is skipped without motion.
        if (live != null && kind == "tinte" && motion) repeat(2) { offset.animateTo(10f, tween(130)); offset.animateTo(-10f, tween(130)) }
        playBubble(live, motion, kind, scale, offset)
    }
    // Offset is scaled by density, so 10 at density 2.75 moves the bubble 27.5 px vertically.
    graphicsLayer { scaleX = scale.value; scaleY = scale.value; translationY = offset.value * density }
}

internal fun Modifier.textEffect(kind: String?) = composed {
    // Returns the modifier untouched for non-text kinds or without motion, so no infinite
    // transition is started.
    if (kind !in TEXT_EFFECTS || !motionAllowed()) return@composed this
    val transition = rememberInfiniteTransition(label = "Texteffekt")
    // value ramps linearly from 0 to 1 and restarts, with a 240 ms period for "zittern" and 1400
    // ms otherwise.
    val value by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(if (kind == "zittern") 240 else 1400, easing = LinearEasing),
        RepeatMode.Restart), label = "t")
    graphicsLayer {
        val wave = sin(value * 2f * Math.PI).toFloat()
        // "gross" scales between 1 and 1.18 and "klein" between 1 and 0.78. "schuetteln" makes 1.5
        // swings of ±7 dp in the first half of each period and rests in the second. "zittern"
        // ignores wave and jitters up to ±1.5 dp on random values at each draw.
        when (kind) {
            "nicken" -> translationY = density * 5f * wave
            "zittern" -> { translationX = (Random.nextFloat() - .5f) * 3f * density; translationY = (Random.nextFloat() - .5f) * 3f * density }
            "gross" -> { val scale = 1f + .18f * (wave + 1f) / 2f; scaleX = scale; scaleY = scale }
            "klein" -> { val scale = 1f - .22f * (wave + 1f) / 2f; scaleX = scale; scaleY = scale }
            "schuetteln" -> translationX = density * 7f * sin(value * 6f * Math.PI).toFloat() * (if (value < .5f) 1f else 0f)
        }
    }
}

@Composable
internal fun ScreenEffect(kind: String, seed: Int, onDone: () -> Unit) {
    val motion = motionAllowed()
    // Keyed on seed, so each new nonce starts a fresh animation from 0.
    val progress = remember(seed) { Animatable(0f) }
    // Without motion, onDone runs at once; otherwise it runs after the 3.2 s ramp.
    LaunchedEffect(seed) { if (motion) progress.animateTo(1f, tween(3200, easing = LinearEasing)); onDone() }
    // Returns only after the LaunchedEffect above is registered, so onDone still fires when
    // nothing is drawn.
    if (!motion) return
    val colors = listOf(Color(0xFFFF3B30), Color(0xFFFF9500), Color(0xFFFFCC00), Color(0xFF34C759),
        Color(0xFF0A84FF), Color(0xFFAF52DE), Color(0xFFFF2D55))
    // Random(seed) keeps the same layout across recompositions of one play. x and y are fractions
    // of canvas width and height. "konfetti" starts above the top edge, "liebe" at 0.75 height
    // rising, "ballons" below the bottom edge rising, and the fallback places 4 bursts delayed 0,
    // 0.18, 0.36 and 0.54.
    val bits = remember(seed, kind) {
        val random = Random(seed)
        when (kind) {
            "konfetti" -> List(140) { Bit(random.nextFloat(), -0.1f - random.nextFloat() * .4f, (random.nextFloat() - .5f) * .15f,
                random.nextFloat() * .5f + .45f, colors[random.nextInt(colors.size)], random.nextFloat() * 6f + 5f,
                random.nextFloat() * 720f, 0f) }
            "liebe" -> List(26) { Bit(.5f + (random.nextFloat() - .5f) * .5f, .75f, (random.nextFloat() - .5f) * .35f,
                -(.25f + random.nextFloat() * .45f), Color(0xFFFF2D55), 12f + random.nextFloat() * 16f, 0f, random.nextFloat() * .4f) }
            "ballons" -> List(16) { Bit(random.nextFloat(), 1.15f + random.nextFloat() * .3f, (random.nextFloat() - .5f) * .08f,
                -(.45f + random.nextFloat() * .35f), colors[random.nextInt(colors.size)], 26f + random.nextFloat() * 14f, 0f, random.nextFloat() * .25f) }
            else -> List(4) { index -> Bit(random.nextFloat() * .6f + .2f, random.nextFloat() * .35f + .15f, 0f, 0f,
                colors[random.nextInt(colors.size)], 0f, 0f, index * .18f) }
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        val time = progress.value; val width = size.width; val height = size.height
        bits.forEach { bit ->
            val localTime = ((time - bit.delay) / (1f - bit.delay)).coerceIn(0f, 1f)
            if (localTime <= 0f) return@forEach
            // Fades over the last fifth; localTime 0.9 gives alpha 0.5.
            val fade = if (localTime > .8f) (1f - localTime) / .2f else 1f
            when (kind) {
                "konfetti" -> { val point = Offset((bit.x + bit.vx * localTime * 3f) * width, (bit.y + bit.vy * localTime * 2.2f) * height)
                    // Rotates each rect by up to spin degrees about its centre. The rect is 2·size
                    // by size dp, centred on the point.
                    withTransform({ rotate(bit.spin * localTime, pivot = point) }) { drawRect(bit.color.copy(alpha = fade),
                        topLeft = point - Offset(bit.size, bit.size / 2) * density, size = Size(bit.size * 2, bit.size) * density) } }
                "liebe" -> drawPath(heart(Offset((bit.x + bit.vx * localTime) * width,
                    (bit.y + bit.vy * localTime) * height), bit.size * density * (.6f + 0.6f * localTime)), bit.color.copy(alpha = fade))
                "ballons" -> { val point = Offset((bit.x + bit.vx * localTime + .02f * sin((localTime * 10f + bit.x * 6f).toDouble()).toFloat()) * width,
                    (bit.y + bit.vy * localTime * 2.4f) * height); val r = bit.size * density
                    // The oval is 1.6r wide and 2r tall around the point, with a sway of ±0.02
                    // width whose phase comes from x.
                    drawOval(bit.color.copy(alpha = .9f * fade), point - Offset(.8f * r, r), Size(1.6f * r, 2f * r))
                    // The string hangs from the bottom of the oval down to 3.2r below the point.
                    drawLine(Color.Gray.copy(alpha = .6f * fade), point + Offset(0f, r), point + Offset(0f, r * 3.2f), density * 1.2f) }
                else -> { val rays = 26; for (index in 0 until rays) { val angle = 2 * Math.PI * index / rays
                    // Ease-out expansion toward 0.22 width; at localTime 0.5 it reaches 0.75 of
                    // that, 0.165 width.
                    val distance = .22f * width * (1f - (1f - localTime) * (1f - localTime))
                    val point = Offset(bit.x * width + (cos(angle) * distance).toFloat(),
                        bit.y * height + (sin(angle) * distance).toFloat() + .08f * height * localTime * localTime)
                    drawCircle(bit.color.copy(alpha = fade), 2.6f * density, point) } }
            }
        }
    }
}

// Heart outline centred on the given point, built from two mirrored cubic curves.
private fun heart(center: Offset, size: Float) = Path().apply { moveTo(center.x, center.y + size * .35f)
    // The left lobe runs from the bottom tip at +0.35·size up to the top notch at −0.4·size. The
    // second curve mirrors its control points about center.x and returns to the tip.
    cubicTo(center.x - size * 1.1f, center.y - size * .3f, center.x - size * .45f, center.y - size * .95f,
        center.x, center.y - size * .4f)
    cubicTo(center.x + size * .45f, center.y - size * .95f, center.x + size * 1.1f, center.y - size * .3f,
        center.x, center.y + size * .35f); close() }

@Composable
internal fun EffectSheet(text: String, onSend: (String) -> Unit, onCancel: () -> Unit) {
    // System back calls onCancel, the same as the close button.
    val colors = palette(); BackHandler(onBack = onCancel)
    // group indexes EFFECT_GROUPS; the sheet opens on the first effect of the first group.
    var group by remember { mutableStateOf(0) }; var chosen by remember { mutableStateOf(EFFECT_GROUPS[0].second[0]) }
    var run by remember { mutableStateOf(1) }
    // Each pick bumps run, so picking the same effect again replays it. Bubble kinds replay
    // through Effects.bubble under "vorschau", and screen kinds replay through ScreenEffect keyed
    // on run. Text kinds need nothing, since textEffect loops.
    fun choose(effect: String) { chosen = effect; run++; if (effect !in SCREEN_EFFECTS && effect !in TEXT_EFFECTS) Effects.bubble = "vorschau" to run }
    // Plays the initial choice once when the sheet opens.
    LaunchedEffect(Unit) { choose(chosen) }
    Box(Modifier.fillMaxSize().background(Color(0xFF101012))) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).padding(16.dp)) {
            BasicText("Mit Effekt senden", Modifier.fillMaxWidth().semantics { heading() }.padding(bottom = 12.dp), style(17f, 600, Color.White))
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).background(Color(0x33FFFFFF)).padding(2.dp)) {
                // Switching tabs also selects and previews that group's first effect.
                EFFECT_GROUPS.forEachIndexed { index, (name, effects) -> BasicText(name, Modifier.weight(1f).clip(RoundedCornerShape(7.dp))
                    .background(if (group == index) Color(0x55FFFFFF) else Color.Transparent)
                    .clickable(role = Role.Tab) { group = index; choose(effects[0]) }.padding(vertical = 7.dp)
                    .semantics { selected = group == index }, style(15f, if (group == index) 600 else 400, Color.White).copy(textAlign = TextAlign.Center)) }
            }
            Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
                // The preview uses the id "vorschau", so only Effects.bubble pairs with that id
                // animate it.
                BasicText(text, Modifier.bubbleEffect(chosen, "vorschau").textEffect(chosen).clip(
                    RoundedCornerShape(18.dp)).background(colors.blue).padding(horizontal = 12.dp, vertical = 7.dp)
                    .then(if (chosen == "tinte") Modifier.background(Color(0x99FFFFFF), RoundedCornerShape(4.dp)) else Modifier)
                    .semantics { contentDescription = "Vorschau: $text mit ${EFFECTS[chosen]}" }, style(17f, 400, Color.White), maxLines = 6)
            }
            // Lists only the effects of the current group, as radio-style rows.
            EFFECT_GROUPS[group].second.forEach { effect -> Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .background(if (effect == chosen) Color(0x33FFFFFF) else Color.Transparent)
                .clickable(role = Role.RadioButton) { choose(effect) }.padding(horizontal = 14.dp, vertical = 11.dp)
                .semantics { selected = effect == chosen }, verticalAlignment = Alignment.CenterVertically) {
                // Falls back to the raw kind when EFFECTS has no label for it.
                BasicText(EFFECTS[effect] ?: effect, Modifier.weight(1f), style(17f, 400, Color.White))
                if (effect == chosen) GlyphIcon(Glyph.Check, Color.White, 18.dp)
            } }
            Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(40.dp).clip(CircleShape).background(Color(0x33FFFFFF))
                    .clickable(role = Role.Button, onClick = onCancel).semantics { contentDescription = "Abbrechen" }, Alignment.Center) {
                    GlyphIcon(Glyph.Close, Color.White, 18.dp) }
                Spacer(Modifier.weight(1f))
                // Passes the chosen kind to onSend; the sheet does not close itself.
                Box(Modifier.size(44.dp).clip(CircleShape).background(colors.blue)
                    .clickable(role = Role.Button) { onSend(chosen) }.semantics { contentDescription = "Mit ${EFFECTS[chosen]} senden" }, Alignment.Center) {
                    GlyphIcon(Glyph.ArrowUp, Color.White, 22.dp)
                }
            }
        }
        // Drawn last in the Box, so it sits above the sheet. Because seed is run, every choose
        // restarts it; picking a non-screen kind removes it.
        if (chosen in SCREEN_EFFECTS) ScreenEffect(chosen, run) {}
    }
}
