package io.github.dalnotor.lichat

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.dalnotor.lichat.core.Account

/** Gesehene Nachrichten zählen und das Gespräch als gelesen markieren. */
fun markChatRead(seen: SnapshotStateMap<String, Int>, p: Page, acc: Account) {
    // Counted under acc.lock so the message array does not change while it is read.
    seen[(p as Page.Chat).cid] = synchronized(acc.lock) {
        acc.chat(p.cid).getJSONArray("messages").length()
    }
    work({ acc.markRead(p.cid) }) { _, _ -> }
}
