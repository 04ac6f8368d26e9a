/*
 * Shows a single-line text field whose text lives in a MutableState owned by the caller, so each
 * keystroke updates that shared state. Typing alone never renames the group. Only the keyboard's
 * Done action passes the current value to actions.rename.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/** Group name input field; renames the group when Done is pressed. */
@Composable
internal fun DetailsNameField(colors: Palette, actions: GroupActions, nameState: MutableState<String>) {
    // Text is passed to rename as typed, without trimming or checks, so an empty or blank name
    // reaches actions.rename unchanged.
    BasicTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .semantics {
                // The label stays for accessibility services after the placeholder disappears.
                contentDescription = "Gruppenname"
            },
        textStyle = style(17f, 400, colors.label),
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Words,
            autoCorrectEnabled = true,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(onDone = { actions.rename(nameState.value) }),
        singleLine = true,
        cursorBrush = SolidColor(colors.blue),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // Placeholder shown while the name is empty
                if (nameState.value.isEmpty()) {
                    // Same size and weight as the input text with only the colour changed, so the
                    // hint sits where typed text will appear.
                    BasicText("Gruppenname", style = style(17f, 400, colors.tertiary))
                }
                // Called after the placeholder so the editable text and cursor draw on top;
                // without it the field shows no input.
                inner()
            }
        }
    )
}
