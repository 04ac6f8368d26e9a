/*
 * Animates the list until the given row index is in view.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.scrollToRow(row: Int) {
  animateScrollToItem(row)
}
