/*
 * Shows three send options and closes the menu on any pick or dismissal. Only the silent option
 * sends directly. The other two only set a state flag that opens the effect sheet or the
 * send-later sheet.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue

/** The send button's menu: send with effect, send silently, or send later. */
@Composable
internal fun InputBarSendMenu(
    onSendWith: (String, Boolean, Long?, String) -> Unit,
    text: String,
    sendMenu: MutableState<Boolean>,
    effectMenu: MutableState<Boolean>,
    field: MutableState<TextFieldValue>,
    laterMenu: MutableState<Boolean>,
) {
    ChoiceSheet(
        options = listOf("Mit Effekt senden …", "Lautlos senden", "Später senden …"),
        -1,
        onPick = remember(onSendWith, text) {
            { i: Int ->
                sendMenu.value = false
                // Any index other than 0 or 1 falls through to send later, out-of-range values
                // included.
                when (i) {
                    0 -> effectMenu.value = true
                    1 -> inputBarSendWith(onSendWith, text, field, true, null)
                    else -> laterMenu.value = true
                }
            }
        },
        onDismiss = remember { { sendMenu.value = false } },
    )
}
