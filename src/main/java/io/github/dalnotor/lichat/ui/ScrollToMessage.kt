/*
 * Scrolls to a message row, shifted by the optional rows that come before it in the list.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.lazy.LazyListState
import org.json.JSONObject

internal suspend fun scrollToMessage(
    listState: LazyListState,
    list: List<JSONObject>,
    target: Int,
    chat: JSONObject,
    typing: List<String>
) {
    val base = list.lastIndex - target
    // Each extra row adds one: a non-empty "removed" field and any typing user. With 10 items,
    // target 2 and both present, the row is 7 + 1 + 1 = 9.
    val row = base + (if (chat.optString("removed").isEmpty()) 0 else 1) + (if (typing.isEmpty()) 0 else 1)
    listState.animateScrollToItem(row)
}
