/*
 * Draws a message bubble with no gestures or bounds tracking, capped at six lines.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.Composable

import org.json.JSONObject

internal class SimpleBubbleContent(
  private val m: JSONObject,
  private val mine: Boolean
) {
  @Composable fun Content() {
    Bubble(m, mine, maxLines = 6)
  }
}
