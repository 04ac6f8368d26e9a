/*
 * Animates the list back to its first item, index zero.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.lazy.LazyListState

suspend fun LazyListState.scrollToTop() {
  animateScrollToItem(0)
}
