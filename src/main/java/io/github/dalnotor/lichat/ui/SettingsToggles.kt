/*
 * Renders two switch rows that report changes only through their callbacks. The current values
 * come from the caller, so this function keeps no state of its own.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Privacy toggles: read receipts and typing indicators. */
@Composable
internal fun SettingsToggles(
    receipts: Boolean,
    onReceipts: (Boolean) -> Unit,
    colors: Palette,
    typing: Boolean,
    onTyping: (Boolean) -> Unit,
) {
    SwitchRow("Lesebestätigungen senden", receipts, onReceipts)
    // A thin separator line in the palette's separator colour runs between the two rows, inset 16
    // dp from the start.
    Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
    SwitchRow("Tipp-Anzeige senden", typing, onTyping)
}
