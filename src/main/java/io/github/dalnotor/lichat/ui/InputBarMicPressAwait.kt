package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** After a press of at least 400 ms on the armed mic, opens the preview of the running recording. */
internal suspend fun AwaitPointerEventScope.inputBarMicPressAwait(
    armed: MutableState<Boolean>,
    latestActions: State<AttachmentActions>,
) {
    // requireUnconsumed = false lets this see the down even when another press handler has already
    // consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    val up = waitForUpOrCancellation()
    // Read before resetting, so every release or cancel disarms the mic.
    val wasHolding = armed.value
    armed.value = false
    // up is null on cancel. Example: down at 1000 ms, up at 1399 ms does not open the preview.
    if (up != null && wasHolding && up.uptimeMillis - down.uptimeMillis >= 400) {
        if (latestActions.value.recording != null) latestActions.value.micPreview()
    }
}
