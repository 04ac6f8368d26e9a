package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.calcSuggestion
import java.util.Calendar
import org.json.JSONObject

/** Die Entwürfe je Gespräch, solange die App läuft. */
private val drafts = HashMap<String, String>()

/** Sendet über [onSendWith] (ohne Effekt) und leert das Feld. */
fun inputBarSendWith(onSendWith: (String, Boolean, Long?, String) -> Unit, text: String,
    field: MutableState<TextFieldValue>, silent: Boolean, at: Long?) {
    onSendWith(text, silent, at, "")
    field.value = TextFieldValue("")
}

/** Der Zustand des Eingabefelds und seiner Menüs, den Leiste und Blätter teilen. */
internal class Composer(cid: String) {
    val field = mutableStateOf(TextFieldValue(drafts[cid].orEmpty()))
    val sendMenu = mutableStateOf(false)
    val effectMenu = mutableStateOf(false)
    val laterMenu = mutableStateOf(false)
    /** Die Nachricht, die gerade bearbeitet wird. */
    val editing = mutableStateOf<JSONObject?>(null)
}

/** Vorgaben für „Später senden“: in einer Stunde, heute Abend, morgen früh (Sekunden). */
internal fun laterChoices(now: Calendar = Calendar.getInstance()): List<Pair<String, Long>> {
    fun at(days: Int, hour: Int) = (now.clone() as Calendar).apply {
        add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
    }.timeInMillis / 1000
    val seconds = now.timeInMillis / 1000
    return listOf("In einer Stunde" to seconds + 3600) +
        (if (at(0, 20) > seconds) listOf("Heute um 20:00" to at(0, 20)) else emptyList()) +
        ("Morgen um 8:00" to at(1, 8))
}

/**
 * Die Eingabeleiste: Antwort- oder Bearbeiten-Hinweis, vorgemerkte Anhänge, Plus, Textfeld,
 * Senden (lang drücken: Menü) oder Mikrofon (halten oder tippen), Aufnahme und Vorschau.
 */
@Composable
internal fun InputBar(cid: String, composer: Composer, actions: AttachmentActions, replyTo: MutableState<JSONObject?>,
    quote: JSONObject?, display: (String) -> String, onSend: (String) -> Unit) {
    val colors = palette()
    val field = composer.field
    val text = field.value.text
    val latest = rememberUpdatedState(text)
    DisposableEffect(cid) { InputBarDraftDisposable({ drafts[cid] = it }, latest) }
    Column(Modifier.fillMaxWidth().background(colors.bar).padding(horizontal = 8.dp, vertical = 6.dp)) {
        val target = composer.editing.value ?: replyTo.value
        val note = when {
            composer.editing.value != null -> "Bearbeiten: " + target!!.optString("text")
            target != null -> "Antwort an ${display(target.optString("from"))}: " + target.optString("text")
            quote != null -> "↩ ${display(quote.optString("from"))} in „${quote.optString("gruppe")}“: " + quote.optString("text")
            else -> null
        }
        if (note != null) Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(note, Modifier.weight(1f).padding(horizontal = 6.dp), style(13f, 400, colors.secondary),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (target != null) Box(Modifier.size(28.dp).clickable(role = Role.Button) {
                if (composer.editing.value != null) field.value = TextFieldValue("")
                composer.editing.value = null; replyTo.value = null
            }.semantics { contentDescription = "Abbrechen" }, Alignment.Center) { GlyphIcon(Glyph.Close, colors.secondary, 14.dp) }
        }
        if (actions.staged.isNotEmpty()) Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            actions.staged.forEachIndexed { i, item ->
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(colors.fill)) {
                    // The tap that opens the item lies beside the remove button, not around it: a direct hit there
                    // wins over the button's enlarged touch area, which would otherwise take most of the thumbnail.
                    Box(Modifier.matchParentSize().clickable { actions.openStaged(i) }.semantics { contentDescription = "Anhang ${i + 1}: ${item.name}" })
                    val picture = remember(item.bytes) { item.bytes?.takeIf { item.mime.startsWith("image/") }?.let { FullImages.decode(it, 200) } }
                    if (picture != null) Image(picture, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
                    else BasicText(item.name, Modifier.padding(4.dp), style(10f, 400, colors.label), maxLines = 3)
                    Box(Modifier.align(Alignment.TopEnd).padding(3.dp).size(20.dp).clip(CircleShape).background(Color(0x99000000))
                        .clickable(role = Role.Button) { actions.unstage(i) }.semantics { contentDescription = "Entfernen" }, Alignment.Center) {
                        GlyphIcon(Glyph.Close, Color.White, 10.dp)
                    }
                }
            }
        }
        // A text ending in a calculation and "=" offers its result.
        calcSuggestion(text)?.let { result ->
            BasicText("= $result", Modifier.padding(start = 44.dp, bottom = 4.dp).clip(RoundedCornerShape(12.dp)).background(colors.fill)
                .clickable(role = Role.Button) { field.value = TextFieldValue("$text $result", TextRange(text.length + result.length + 1)) }
                .padding(horizontal = 10.dp, vertical = 4.dp), style(15f, 600, colors.blue))
        }
        val recording = actions.recording
        val recorded = actions.recorded
        val voice = recording != null || recorded != null
        // One row for both modes, so the mic button stays in place while its press starts a recording
        // and its release can still open the preview.
        Row(Modifier.fillMaxWidth().heightIn(min = 36.dp), verticalAlignment = Alignment.CenterVertically) {
            if (voice) {
                BasicText("Verwerfen", Modifier.clickable(role = Role.Button) { actions.micStop(true) }.padding(8.dp), style(15f, 400, colors.red))
                Spacer(Modifier.weight(1f))
                if (recording != null) {
                    BasicText("● %d:%02d".format(recording / 60, recording % 60), style = style(15f, 600, colors.red))
                    Spacer(Modifier.weight(1f))
                    BasicText("Anhören", Modifier.clickable(role = Role.Button) { actions.micPreview() }.padding(8.dp), style(15f, 400, colors.blue))
                } else if (recorded != null) {
                    Box(Modifier.size(32.dp).clip(CircleShape).background(colors.fill).clickable(role = Role.Button) { actions.previewToggle() }
                        .semantics { contentDescription = if (recorded.second) "Pause" else "Anhören" }, Alignment.Center) {
                        GlyphIcon(if (recorded.second) Glyph.Pause else Glyph.Play, colors.label, 16.dp)
                    }
                    BasicText("%d:%02d".format(recorded.first.toInt() / 60, recorded.first.toInt() % 60),
                        Modifier.padding(start = 8.dp), style(15f, 400, colors.label))
                    Spacer(Modifier.weight(1f))
                }
            } else {
                actions.plus?.let { plus ->
                    RoundButton(Glyph.Plus, "Anhang", colors.fill, Modifier.clickable(role = Role.Button, onClick = plus), colors.label)
                    Spacer(Modifier.width(6.dp))
                }
                BasicTextField(field.value, { value ->
                    // Each change that leaves text pings; the account sends at most one ping per interval.
                    if (value.text != text && value.text.isNotEmpty()) actions.typing()
                    field.value = value
                }, Modifier.weight(1f).heightIn(min = 36.dp).clip(RoundedCornerShape(18.dp)).background(colors.cell)
                    .padding(horizontal = 12.dp, vertical = 8.dp).semantics { contentDescription = "Nachricht" },
                    textStyle = style(17f, 400, colors.label), cursorBrush = SolidColor(colors.blue), maxLines = 6,
                    decorationBox = { inner ->
                        Box {
                            if (text.isEmpty()) BasicText(if (actions.staged.isEmpty()) "Nachricht" else "Bildunterschrift", style = style(17f, 400, colors.tertiary))
                            inner()
                        }
                    })
            }
            Spacer(Modifier.width(6.dp))
            if (actions.micStart != null && recorded == null && (recording != null || (text.isBlank() && actions.staged.isEmpty()))) {
                val armed = remember { mutableStateOf(false) }
                val latestActions = rememberUpdatedState(actions)
                // The press detector starts the recording (a tap keeps it running); the inner waiter sees
                // the release first and opens the preview after a hold.
                RoundButton(Glyph.Mic, "Sprachnachricht aufnehmen", if (recording != null) colors.red else colors.fill, Modifier
                    .pointerInput(Unit) { detectTapGestures(onPress = { inputBarMicPressStart({
                        if (latestActions.value.recording == null) latestActions.value.micStart?.invoke() }, armed, it) }) }
                    .pointerInput(Unit) { awaitEachGesture { inputBarMicPressAwait(armed, latestActions) } }, colors.label)
            }
            if (voice) {
                Spacer(Modifier.width(6.dp))
                RoundButton(Glyph.ArrowUp, "Sprachnachricht senden", colors.blue, Modifier.clickable(role = Role.Button) { actions.micStop(false) })
            } else if (text.isNotBlank() || actions.staged.isNotEmpty()) {
                RoundButton(Glyph.ArrowUp, "Senden", colors.blue, Modifier.combinedClickable(role = Role.Button,
                    onLongClick = { if (text.isNotBlank() && actions.staged.isEmpty() && composer.editing.value == null) composer.sendMenu.value = true },
                    onClick = {
                        if (actions.staged.isNotEmpty()) { actions.sendStaged(text.trim()); field.value = TextFieldValue("") }
                        else onSend(text.trim())
                    }))
            }
        }
    }
}

@Composable
private fun RoundButton(glyph: Glyph, label: String, background: Color, gestures: Modifier, tint: Color = Color.White) {
    Box(Modifier.size(36.dp).clip(CircleShape).background(background).then(gestures).semantics { contentDescription = label },
        Alignment.Center) { GlyphIcon(glyph, tint, 18.dp) }
}

/** Die Blätter der Eingabeleiste über dem ganzen Bildschirm: Sendemenü, Effekte, Später senden. */
@Composable
internal fun InputBarSheets(composer: Composer, onSendWith: (String, Boolean, Long?, String) -> Unit) {
    val text = composer.field.value.text.trim()
    if (composer.sendMenu.value) InputBarSendMenu(onSendWith, text, composer.sendMenu, composer.effectMenu, composer.field, composer.laterMenu)
    if (composer.laterMenu.value) InputBarChoiceSheet(remember { laterChoices() }, onSendWith, text, LocalContext.current,
        composer.laterMenu, composer.field)
    if (composer.effectMenu.value) EffectSheet(text, { effect ->
        composer.effectMenu.value = false
        onSendWith(text, false, null, effect)
        composer.field.value = TextFieldValue("")
    }, { composer.effectMenu.value = false })
}
