/*
 * Scrolls to row lastIndex minus target, so 10 items with target 2 gives row 7.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.lazy.LazyListState
import org.json.JSONObject

internal suspend fun scrollToItemFromEnd(listState: LazyListState, list: List<JSONObject>, target: Int) {
    listState.animateScrollToItem(list.lastIndex - target)
}
