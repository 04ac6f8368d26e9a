/*
 * Follows one horizontal pointer gesture on a message row and copies the rightward offset into
 * drag so the row can move with the finger. The offset is clamped to between zero and 1.4 times
 * the threshold. For example, a threshold of 100 caps it at 140.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange

import org.json.JSONObject

// Swiping a message to the right past the threshold marks it as the reply target.
internal suspend fun AwaitPointerEventScope.detectReplyDrag(
  threshold: Float,
  mid: String,
  latest: State<JSONObject>,
  drag: MutableState<Float>,
  replyTo: MutableState<JSONObject?>
) {
  val down = awaitFirstDown(requireUnconsumed = false)
  val id = down.id
  val slopChange = awaitHorizontalTouchSlopOrCancellation(
      id,
      { change, over ->
        if (over > 0f) {
          change.consume()
          // Only rightward overshoot starts the offset.
          drag.value = over.coerceIn(0f, threshold * 1.4f)
        }
      }
    ) ?: return
  val dragged = horizontalDrag(slopChange.id, {
    drag.value = (drag.value + it.positionChange().x).coerceIn(0f, threshold * 1.4f)
    it.consume()
  })
  if (dragged && drag.value > threshold) {
    if (mid.isNotEmpty()) {
      // The message is read at release, so its newest content is used.
      replyTo.value = latest.value
    }
  }
  // The offset is reset whether or not a reply was set, so the row snaps back.
  drag.value = 0f
}
