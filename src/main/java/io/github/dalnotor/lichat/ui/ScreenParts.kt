package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Kopfzeile der Unterseiten: Zurück links, daneben der Titel. */
@Composable
internal fun BackBar(title: String, onBack: () -> Unit, back: String = "Zurück") {
    val colors = palette()
    Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(back, colors.blue, onClick = onBack)
        BasicText(title, Modifier.weight(1f).padding(end = 64.dp),
            style = style(17f, 600, colors.label).copy(textAlign = TextAlign.Center), maxLines = 1)
    }
}

/** Ein Glyph als Knopf; [label] ist der Text für Vorleser. */
@Composable
internal fun GlyphButton(glyph: Glyph, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape).clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) { GlyphIcon(glyph, color = palette().blue, size = 24.dp) }
}

/** Eine Gruppe von Zeilen auf eigener Fläche, mit Überschrift. */
@Composable
internal fun Section(title: String?, content: @Composable ColumnScope.() -> Unit) {
    val colors = palette()
    if (title != null) {
        BasicText(title.uppercase(), Modifier.padding(start = 32.dp, end = 32.dp, top = 24.dp, bottom = 6.dp),
            style = style(13f, 400, colors.secondary))
    } else Box(Modifier.height(24.dp))
    Column(Modifier.padding(horizontal = 16.dp).fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
        .background(colors.cell), content = content)
}

@Composable
internal fun Separator() {
    Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(palette().separator))
}

/** Eine tippbare Zeile in Blau, etwa „QR-Code scannen …“. */
@Composable
internal fun ActionRow(text: String, value: String? = null, onClick: () -> Unit) {
    val colors = palette()
    Row(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(16.dp, 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        BasicText(text, Modifier.weight(1f), style = style(17f, 400, colors.blue))
        if (value != null) BasicText(value, style = style(17f, 400, colors.secondary))
    }
}

/** Eingabezeile mit Beschriftung; der Platzhalter ist die Beschriftung. */
@Composable
internal fun FieldRow(label: String, state: MutableState<String>, keyboard: KeyboardOptions = KeyboardOptions.Default,
    trailing: @Composable () -> Unit = {}) {
    val colors = palette()
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(
            value = state.value,
            onValueChange = { state.value = it },
            singleLine = true,
            textStyle = style(17f, 400, colors.label),
            cursorBrush = SolidColor(colors.blue),
            keyboardOptions = keyboard,
            modifier = Modifier.weight(1f).padding(vertical = 6.dp).semantics { contentDescription = label },
            decorationBox = { inner ->
                Box {
                    if (state.value.isEmpty()) BasicText(label, style = style(17f, 400, colors.tertiary))
                    inner()
                }
            },
        )
        trailing()
    }
}

/** Personen zum Auswählen (Benutzername, Anzeigename); gewählte tragen einen Haken. */
@Composable
internal fun PeopleRows(people: List<Pair<String, String>>, chosen: SnapshotStateList<String>, onOpen: ((String) -> Unit)?) {
    val colors = palette()
    people.forEachIndexed { i, (user, name) ->
        if (i > 0) Separator()
        val on = user in chosen
        val toggle = { if (on) chosen.remove(user) else chosen.add(user); Unit }
        Row(
            Modifier.fillMaxWidth().clickable { onOpen?.invoke(user) ?: toggle() }.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name, null, 32.dp)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                BasicText(name, style = style(17f, 400, colors.label))
                BasicText(user, style = style(13f, 400, colors.secondary))
            }
            Box(
                Modifier.size(26.dp).clip(CircleShape).background(if (on) colors.blue else colors.fill)
                    .clickable(role = Role.Checkbox, onClick = toggle)
                    .semantics { contentDescription = (if (on) "Abwählen: " else "Auswählen: ") + user },
                contentAlignment = Alignment.Center,
            ) { if (on) GlyphIcon(Glyph.Check, color = colors.cell, size = 16.dp) }
            Box(Modifier.width(4.dp))
        }
    }
}
