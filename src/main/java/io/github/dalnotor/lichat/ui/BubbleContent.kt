/*
 * Wraps one message in a Bubble and records its window bounds by id. Long-press or double-tap puts
 * the message into the shared menu state. A plain tap opens its attachment or reveals a spoiler.
 * An empty mid turns off bounds, menu and spoiler handling.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

import org.json.JSONObject

internal class BubbleContent(
  private val m: JSONObject,
  private val mine: Boolean,
  private val mid: String,
  private val bounds: MutableMap<String, Rect>,
  private val menuFor: MutableState<JSONObject?>,
  private val album: List<JSONObject>?,
  private val info: JSONObject?,
  private val actions: AttachmentActions,
  private val thisRow: RowScope
) {
  @Composable fun Content() {
    val modifier = Modifier.onGloballyPositioned { coordinates ->
        if (mid.isNotEmpty()) {
          // The bounds are stored per id and rewritten on every layout pass.
          bounds[mid] = coordinates.boundsInWindow()
        }
      }.bubbleEffect(
      m.optString("effekt"), mid
    ).textEffect(m.optString("effekt"))
    val gestureModifier = Modifier.combinedClickable(onLongClick = {
      if (mid.isNotEmpty()) {
        menuFor.value = m
      }
    }, onDoubleClick = {
      if (mid.isNotEmpty()) {
        menuFor.value = m
      }
    }, onClick = {
      if (album == null) {
        if (info != null) {
          actions.open(info)
        } else if (mid.isNotEmpty()) {
          SpoilerShown.ids.add(mid)
        }
      }
    })
    // This flag is true only when info's id matches actions.playing.
    Bubble(
      m,
      mine,
      modifier,
      gestureModifier,
      info != null && actions.playing == info.optString("id"),
      actions.open,
      actions.load,
      album = album,
      actions = actions
    )
  }
}
