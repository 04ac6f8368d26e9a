/*
 * Renders the account's own devices and the controls for linking a new one, using only state the
 * caller owns. Each device row shows a label and when it was linked. Rows for devices other than
 * the current one get a two-tap sign-out button, and the pending device id is kept in
 * confirmState. Below the list, a linking status text takes priority; otherwise addingState
 * switches between a code entry with a QR-scan option and a single "add device" entry. Removing,
 * adding and scanning are only reported through the callbacks.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Account

/**
 * A null devices shows the loading text instead of rows. A non-null linking replaces every
 * add-device control with that text.
 */
@Composable
fun SettingsDevicesContent(
    devices: List<Account.OwnDevice>?, // null ⇒ lädt noch
    colors: Palette,
    linking: String?,
    onScanDevice: () -> Unit,
    onRemoveDevice: (String) -> Unit,
    confirmState: MutableState<String?>,
    addingState: MutableState<Boolean>,
    onAddDevice: (String) -> Unit,
    codeState: MutableState<String>
    ) {
        (devices ?: emptyList()).forEachIndexed { i, d ->
            if (i > 0) {
                // Separators go only between rows, so n devices get n-1 inner separators; the
                // separator after the loop closes the list.
                Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // d.since is multiplied by 1000 because java.util.Date takes milliseconds, so
                // since is in seconds. A new German-locale formatter is built for every row each
                // time it composes.
                val seit = java.text.SimpleDateFormat("dd.MM.yyyy, HH:mm", java.util.Locale.GERMANY)
                    .format(java.util.Date(d.since * 1000))
                Column(modifier = Modifier.weight(1f)) {
                    BasicText(
                        (if (d.isThis()) "Dieses Gerät" else "Gerät") +
                                (if (d.name.isNotEmpty()) " (${d.name})" else ""),
                        style = style(17f, 400, colors.label)
                    )
                    BasicText("seit $seit", style = style(13f, 400, colors.secondary))
                }
                if (!d.isThis()) {
                    // confirmState holds at most one id, so arming one row disarms any other row
                    // that was armed.
                    val confirmed = confirmState.value == d.id
                    BasicText(
                        if (confirmed) "Wirklich abmelden?" else "Abmelden",
                        style = style(
                            15f,
                            if (confirmed) 600 else 400,
                            colors.red
                        ),
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable(role = Role.Button) {
                                // first tap asks for confirmation, second tap removes
                                if (confirmState.value == d.id) {
                                    // Cleared before onRemoveDevice runs, so no row stays armed
                                    // after the removal is requested.
                                    confirmState.value = null
                                    onRemoveDevice(d.id)
                                } else confirmState.value = d.id
                            }
                            .padding(horizontal = 6.dp, vertical = 8.dp)
                    )
                }
            }
        }
        // With null, the loop above drew no rows, so this placeholder stands alone above the
        // closing separator.
        if (devices == null) {
            BasicText(
                "Wird geladen …", modifier = Modifier.padding(16.dp),
                style = style(15f, 400, colors.secondary)
            )
        }
        Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
        // linking wins over addingState; when neither is set, nothing is drawn here and the "add
        // device" entry further down appears instead.
        when {
            linking != null -> BasicText(
                linking,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                style = style(17f, 400, colors.secondary)
            )

            addingState.value -> Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                val typed = codeState.value
                // Input is uppercased and capped at 12 characters, dashes included, e.g. typing
                // "abcd-efgh-ijkl" leaves "ABCD-EFGH-IJ".
                BasicTextField(
                    value = typed,
                    onValueChange = { v ->
                        codeState.value = v.uppercase()
                            .take(12)
                    },
                    modifier = Modifier.weight(1f).padding(vertical = 6.dp)
                        .semantics { contentDescription = "Code vom neuen Gerät" },
                    textStyle = style(17f, 400, colors.label),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters, autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(colors.blue),
                    decorationBox = { inner ->
                        CodeFieldDecoration(colors, codeState, inner)
                    }
                )
                // Enabled once there are at least 8 characters besides dashes: "ABCD-EFGH" counts
                // 8 and enables it, "ABC-DEFG" counts 7 and does not. Pressing it closes the
                // entry, passes the trimmed code, then empties the field for the next attempt.
                TextButton("Verbinden", colors.blue, 600, typed.replace("-", "").length >= 8) {
                    addingState.value = false
                    onAddDevice(codeState.value.trim())
                    codeState.value = ""
                }
            }
        }
        // The scan option appears only while a code is being entered; tapping it closes the code
        // entry before calling onScanDevice.
        if (linking == null && addingState.value) {
            Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
            BasicText("QR-Code scannen …",
                modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) {
                    addingState.value = false
                    onScanDevice()
                }.padding(horizontal = 16.dp, vertical = 12.dp), style = style(17f, 400, colors.blue)
            )
        }
    // Shown only when idle; it needs addingState false, so it never appears together with the code
    // entry or the scan option.
    if (linking == null && !addingState.value) {
        BasicText("Gerät hinzufügen …",
            modifier = Modifier.fillMaxWidth().clickable(role = Role.Button) {
                addingState.value = true
            }.padding(horizontal = 16.dp, vertical = 12.dp), style = style(17f, 400, colors.blue)
        )
    }
    }
