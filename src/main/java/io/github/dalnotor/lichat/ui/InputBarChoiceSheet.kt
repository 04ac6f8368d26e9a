/*
 * Builds the send-later sheet from pairs of preset label and send time, with one custom entry
 * added at the end. Any pick closes the sheet. A preset sends at once through inputBarSendWith.
 * The custom entry opens a date dialog, then a time dialog, and only after that can it send.
 */
package io.github.dalnotor.lichat.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue

/** Preset list for sending later; the last entry opens the date and time
 *  pickers and sends at the chosen time (in seconds) via [onSendWith] if it
 *  lies in the future. */
@Composable
internal fun InputBarChoiceSheet(
    choices: List<Pair<String, Long>>,
    onSendWith: (String, Boolean, Long?, String) -> Unit,
    text: String,
    context: Context,
    laterMenu: MutableState<Boolean>,
    field: MutableState<TextFieldValue>,
) {
    // The options list has one entry more than choices, so the custom entry's index equals
    // choices.size.
    ChoiceSheet(
        options = choices.map { it.first } + "Eigene Zeit …",
        -1,
        onPick = remember(choices, onSendWith, text, context) {
            { i: Int ->
                laterMenu.value = false
                // An index below choices.size selects a preset. Any other index is the custom
                // entry at the end.
                if (i < choices.size) {
                    inputBarSendWith(onSendWith, text, field, false, choices[i].second)
                } else {
                    // This calendar is read once. It fills the date dialog with today, sets the
                    // earliest day that can be picked, and offers the next full hour in the time
                    // dialog, for example 15:00 at 14:20.
                    val cal = java.util.Calendar.getInstance()
                    val datePicker = DatePickerDialog(
                        context,
                        { _, year, month, day ->
                            TimePickerDialog(
                                context,
                                { _, hour, minute ->
                                    val chosen = java.util.Calendar.getInstance()
                                    // The month comes from the date dialog and is zero-based, the
                                    // same as Calendar. Seconds are set to zero, but the current
                                    // milliseconds stay; the division below drops them.
                                    chosen.set(year, month, day, hour, minute, 0)
                                    val at = chosen.timeInMillis / 1000
                                    // minDate only blocks past days. A past time on today's date,
                                    // for example 09:00 picked at 10:15, fails this check, and
                                    // nothing is sent.
                                    if (at > System.currentTimeMillis() / 1000) {
                                        inputBarSendWith(onSendWith, text, field, false, at)
                                    }
                                },
                                cal.get(java.util.Calendar.HOUR_OF_DAY) + 1,
                                0,
                                true,
                            ).show()
                        },
                        cal.get(java.util.Calendar.YEAR),
                        cal.get(java.util.Calendar.MONTH),
                        cal.get(java.util.Calendar.DAY_OF_MONTH),
                    )
                    // Days before today cannot be picked.
                    datePicker.datePicker.minDate = cal.timeInMillis
                    datePicker.show()
                }
            }
        },
        onDismiss = remember { { laterMenu.value = false } },
    )
}
