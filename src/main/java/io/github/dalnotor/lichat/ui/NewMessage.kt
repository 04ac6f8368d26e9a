package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Neues Gespräch: mit einer bekannten Person oder einem Benutzernamen, über Code oder PIN, per
 * Einladung, oder mit mehreren gewählten Personen und einer ersten Nachricht.
 */
@Composable
fun NewMessage(problem: String?, onBack: () -> Unit, known: List<Pair<String, String>>, onScan: () -> Unit,
    onMyCode: () -> Unit, onRedeemPin: (String) -> Unit, onStart: (String) -> Unit, onNewInvite: () -> Unit,
    onStartWith: (List<String>, String) -> Unit) {
    val colors = palette()
    val to = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    val chosen = remember { mutableStateListOf<String>() }
    val typed = to.value.trim()
    val shown = known.filter { typed.isEmpty() || it.first.contains(typed, true) || it.second.contains(typed, true) }

    Column(Modifier.fillMaxSize().background(colors.grouped).windowInsetsPadding(WindowInsets.systemBars)) {
        BackBar("Neue Nachricht", onBack, "Abbrechen")
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (problem != null) {
                BasicText(problem, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = style(13f, 400, colors.red))
            }
            Section(null) {
                FieldRow("Benutzername", to, KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false))
                if (typed.isNotEmpty()) {
                    Separator()
                    ActionRow("Chat mit „$typed“ beginnen") { onStart(typed) }
                }
            }
            Section(null) {
                ActionRow("QR-Code scannen …", onClick = onScan)
                Separator()
                ActionRow("Mein Code", onClick = onMyCode)
                Separator()
                FieldRow("PIN", pin, KeyboardOptions(keyboardType = KeyboardType.Number)) {
                    TextButton("Einlösen", colors.blue, 600, pin.value.isNotBlank()) { onRedeemPin(pin.value.trim()) }
                }
                Separator()
                ActionRow("Neue Person einladen …", onClick = onNewInvite)
            }
            if (shown.isNotEmpty()) Section("Kontakte") { PeopleRows(shown, chosen, onStart) }
            // With people chosen, the first message starts a chat with all of them.
            if (chosen.isNotEmpty()) Section("Erste Nachricht an ${chosen.size}") {
                FieldRow("Nachricht", text) {
                    TextButton("Senden", colors.blue, 600, text.value.isNotBlank()) {
                        onStartWith(chosen.toList(), text.value.trim())
                    }
                }
            }
        }
    }
}
