/*
 * Runs detectReplyDrag again for every gesture on this pointer input, so each touch can set a
 * reply target and then reset the drag offset.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope

import org.json.JSONObject

internal suspend fun PointerInputScope.detectReplyGestures(
  threshold: Float,
  mid: String,
  latest: State<JSONObject>,
  drag: MutableState<Float>,
  replyTo: MutableState<JSONObject?>
) {
  awaitEachGesture {
    detectReplyDrag(threshold, mid, latest, drag, replyTo)
  }
}
