/*
 * Shows a centered, full-width notice in a lazy list saying the named user removed the reader from
 * the conversation.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RemovedNotice(by: String, colors: Palette) {
    // The German sentence is fixed text, and only the remover's name changes.
    BasicText(
        "$by hat dich aus der Unterhaltung entfernt.",
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        style(11f, 400, colors.secondary).copy(textAlign = TextAlign.Center)
    )
}
