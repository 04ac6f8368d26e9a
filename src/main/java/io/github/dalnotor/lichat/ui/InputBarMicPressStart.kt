/*
 * Marks the mic as armed before calling mic, so the release handler can tell that the press was
 * held.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.inputBarMicPressStart(
    mic: () -> Unit,
    armed: MutableState<Boolean>,
    offset: Offset,
) {
    armed.value = true
    mic()
}
