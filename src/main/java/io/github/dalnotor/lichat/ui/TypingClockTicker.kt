/*
 * Waits 6100 ms, then increments typingClock by one, but only when typists is non-empty; otherwise
 * returns immediately.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun tickTypingClock(
    typists: List<String>,
    typingClock: MutableState<Long>,
) {
    if (typists.isNotEmpty()) {
        delay(6100); typingClock.value = typingClock.value + 1
    }
}
