/*
 * Shows the setup form as a column of labelled single-line text fields, split by thin separator
 * lines. The caller owns all the MutableState values: Content reads them on each recomposition and
 * writes edits straight back through per-field callbacks. When fromCode is true, the server and
 * invitation rows are hidden. Username input is normalized by suggestUsername, and every edit to
 * it sets nameTouched.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.suggestUsername

/**
 * Eingabefelder des Setup-Bildschirms als Zeilen mit Trennlinien.
 * Kommt das Setup aus einem Code, entfallen die Felder Server und Einladung.
 */
internal class SetupFieldsContent(
    private val server: MutableState<String>,
    private val invite: MutableState<String>,
    private val first: MutableState<String>,
    private val last: MutableState<String>,
    private val name: MutableState<String>,
    private val nameTouched: MutableState<Boolean>,
    private val fromCode: MutableState<Boolean>,
    private val colors: Palette,
) {
    @Composable
    fun Content() {
        // The list is rebuilt on each recomposition from the current state values. Server and
        // Einladung must stay the first two entries, because the fromCode branch removes fields by
        // position.
        val fields = listOf(
            Triple("Server", server.value, { v: String -> server.value = v }),
            Triple("Einladung", invite.value, { v: String -> invite.value = v }),
            Triple("Vorname", first.value, { v: String -> first.value = v }),
            Triple("Nachname", last.value, { v: String -> last.value = v }),
            Triple("Benutzername", name.value, { typed: String ->
                // A dot just typed stays for the letter after it; suggestUsername drops dots at the ends.
                name.value = suggestUsername(typed).let { if (typed.endsWith('.') && it.isNotEmpty()) "$it." else it }
                // Set on every username edit, even when normalization returns the same text.
                // Typing "." alone appends nothing if suggestUsername returns an empty string, so
                // the field ends up empty.
                nameTouched.value = true
            }),
        )
        // With fromCode set, only Vorname, Nachname and Benutzername remain, so three rows are
        // shown.
        val visible = if (fromCode.value) fields.drop(2) else fields

        // idx counts the visible rows, not the full list, so the separator check below matches
        // what is on screen.
        visible.forEachIndexed { idx, (label, value, onChange) ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 120 dp label width lines up every input field in one column.
                BasicText(label, style = style(17f, 400, colors.label), modifier = Modifier.width(120.dp))
                // Keyboard settings are chosen by matching the label text, so renaming a label in
                // the list also needs a change here. Benutzername falls through to the else
                // branch.
                val keyboardOptions = when (label) {
                    "Server" -> KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Uri,
                    )

                    "Einladung" -> KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                    )

                    "Vorname",
                    "Nachname" -> KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        autoCorrectEnabled = true,
                    )

                    else -> KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                    )
                }
                // weight(1f) gives the field the row width left after the label. The label doubles
                // as its accessibility description.
                BasicTextField(
                    value = value,
                    onValueChange = onChange,
                    modifier = Modifier.weight(1f).semantics { contentDescription = label },
                    textStyle = style(17f, 400, colors.label),
                    singleLine = true,
                    keyboardOptions = keyboardOptions,
                    cursorBrush = SolidColor(colors.blue),
                )
            }

            // Separators go only between rows: five visible rows get four lines, three rows get
            // two.
            if (idx < visible.lastIndex) {
                Box(
                    Modifier
                        .padding(start = 16.dp)
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(colors.separator),
                )
            }
        }
    }
}
