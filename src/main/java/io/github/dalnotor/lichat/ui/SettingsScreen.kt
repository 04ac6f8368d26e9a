package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Account

/** Wahlmöglichkeiten für die Sperre: Sekunden im Hintergrund und ihr Text. */
private val LOCK_DELAYS = listOf(0 to "Sofort", 60 to "Nach 1 Minute", 300 to "Nach 5 Minuten",
    900 to "Nach 15 Minuten", 3600 to "Nach 1 Stunde")

@Composable
fun SettingsScreen(account: Account, version: Int, preview: Boolean, unrestricted: Boolean, onPreview: (Boolean) -> Unit,
    onPicture: () -> Unit, onUnrestrict: () -> Unit, onBack: () -> Unit, notifyingOn: Boolean,
    onNotifications: () -> Unit, receipts: Boolean, onReceipts: (Boolean) -> Unit, onName: (String, String) -> Unit,
    typing: Boolean, onTyping: (Boolean) -> Unit, devices: List<Account.OwnDevice>, linking: String?,
    onAccept: (String) -> Unit, onRemove: (String) -> Unit, onScanLink: () -> Unit, lockOn: Boolean,
    lockAfter: Int, securityReady: Boolean, onLock: (Boolean) -> Unit, onLockAfter: (Int) -> Unit) {
    val colors = palette()
    val me = account.username
    // Read again on every new version, so the header shows a name or picture as soon as it is saved.
    val display = remember(version) { account.display(me) }
    val picture = remember(version) { account.picture(me) }
    // The fields start from the shown name: the first word is the first name, the rest the last name.
    val first = remember { mutableStateOf(display.substringBefore(' ')) }
    val last = remember { mutableStateOf(display.substringAfter(' ', "")) }
    val choosingDelay = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val words = KeyboardOptions(capitalization = KeyboardCapitalization.Words)

    Column(Modifier.fillMaxSize().background(colors.grouped).windowInsetsPadding(WindowInsets.systemBars)) {
        BackBar("Einstellungen", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Section(null) {
                Row(
                    Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onPicture).padding(16.dp)
                        .semantics(mergeDescendants = true) { contentDescription = "Mein Bild ändern" },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(display, picture, 64.dp)
                    Column(Modifier.padding(start = 16.dp)) {
                        BasicText(display, style = style(20f, 600, colors.label))
                        BasicText(me, style = style(15f, 400, colors.secondary))
                        BasicText("Bild ändern", style = style(15f, 400, colors.blue))
                    }
                }
                Separator()
                FieldRow("Vorname", first, words)
                Separator()
                FieldRow("Nachname", last, words)
                Separator()
                ActionRow("Namen sichern") { onName(first.value.trim(), last.value.trim()) }
            }
            Section("Mitteilungen") {
                SwitchRow("Vorschau zeigen", preview, onPreview)
                Separator()
                ActionRow("Mitteilungen", value = if (notifyingOn) "An" else "Aus", onClick = onNotifications)
                Separator()
                ActionRow("Akku", value = if (unrestricted) "Nicht eingeschränkt" else "Eingeschränkt", onClick = onUnrestrict)
            }
            Section("Privatsphäre") { SettingsToggles(receipts, onReceipts, colors, typing, onTyping) }
            Section("Sperre") {
                if (securityReady) {
                    SwitchRow("LiChat sperren", lockOn, onLock)
                    if (lockOn) {
                        Separator()
                        ActionRow("Sperren", value = LOCK_DELAYS.firstOrNull { it.first == lockAfter }?.second
                            ?: "Nach $lockAfter s") { choosingDelay.value = true }
                    }
                } else {
                    BasicText("Richte eine Bildschirmsperre auf dem Gerät ein, um LiChat sperren zu können.",
                        Modifier.padding(16.dp), style = style(15f, 400, colors.secondary))
                }
            }
            Section("Meine Geräte") {
                SettingsDevicesContent(devices, colors, linking = linking, onScanDevice = onScanLink,
                    onRemoveDevice = onRemove, confirm, adding, onAddDevice = onAccept, code)
            }
            Box(Modifier.height(32.dp))
        }
    }
    if (choosingDelay.value) {
        ChoiceSheet(options = LOCK_DELAYS.map { it.second }, LOCK_DELAYS.indexOfFirst { it.first == lockAfter },
            onPick = { onLockAfter(LOCK_DELAYS[it].first); choosingDelay.value = false },
            onDismiss = { choosingDelay.value = false })
    }
}
