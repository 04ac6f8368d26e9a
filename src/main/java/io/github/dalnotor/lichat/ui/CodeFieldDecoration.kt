package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Decoration for the code field: shows a hint while the field is empty. */
@Composable
internal fun CodeFieldDecoration(colors: Palette, code: MutableState<String>, inner: @Composable () -> Unit) {
    // The hint goes away with the first character, and inner() is always emitted.
    if (code.value.isEmpty()) {
        BasicText(
            "Code vom neuen Gerät",
            style = style(17f, 400, colors.tertiary),
        )
    }
    inner()
}
