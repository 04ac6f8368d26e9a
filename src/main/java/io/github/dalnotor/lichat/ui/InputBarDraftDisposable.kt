package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/** Hands the unsent draft to [onDraft] when the input bar leaves the composition. */
class InputBarDraftDisposable(
    private val onDraft: (String) -> Unit,
    private val latest: State<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // latest is read at dispose time, so the last typed text is handed over.
        onDraft(latest.value)
    }
}
