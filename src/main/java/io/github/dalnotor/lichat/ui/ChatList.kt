/*
 * Shows the list of conversations. chatOffers turns each chat id from the Account into a flat
 * ChatOffer row, reading the message array under account.lock. It keeps only rows whose trimmed
 * query appears in the title or the preview, ignoring case; a blank query keeps all rows. ChatList
 * caches those rows until version, filter or query changes and renders them under a toolbar and a
 * filter item. A long press stores the row's cid in rowMenu, which opens an action sheet whose
 * chosen key goes to onChatAction. The seen map is shared with the caller and can hide a row's
 * unread badge.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.describe
import org.json.JSONObject

/** Die Filter der Gesprächsliste: Schlüssel und Titel. */
val FILTERS: List<Pair<String, String>> = listOf("alle" to "Alle", "geloescht" to "Gelöscht")

/** Eine Zeile der Gesprächsliste. [count] ist die Zahl der Nachrichten, [at] die Zeit der letzten (Sekunden). */
class ChatOffer(
    val cid: String,
    val title: String,
    val last: String,
    val at: Long,
    val count: Int,
    val unread: Int,
    val muted: Boolean,
    val pinned: Boolean,
    val picture: ByteArray?,
)

/** Die Gespräche für [filter] und [query], in der Reihenfolge des Kontos (angeheftete zuerst, dann die neuesten). */
private fun chatOffers(account: Account, filter: String, query: String): List<ChatOffer> =
    (if (filter == "geloescht") account.deletedChats() else account.visibleChats()).map { cid ->
        val others = account.others(cid)
        // Only the chat lookup and the reads of the message array happen under account.lock, so
        // count and the last message come from the same state of the chat. Title, unread, muted
        // and picture are read afterwards, outside the lock.
        val (chat, count, last) = synchronized(account.lock) {
            val chat = account.chat(cid)
            // getJSONArray throws when a chat has no "messages" array, while the other reads here
            // use opt calls that fall back to defaults.
            val messages = chat.getJSONArray("messages")
            // For an empty array the index is -1, so optJSONObject yields null. The preview then
            // becomes "" and at becomes 0, which later hides the time.
            Triple(chat, messages.length(), messages.optJSONObject(messages.length() - 1))
        }
        // A one-to-one chat shows the other person's picture, a group its own.
        ChatOffer(cid, account.title(cid), last?.let { describe(it) } ?: "", last?.optLong("at") ?: 0, count,
            account.unread(cid), account.muted(cid), chat.optBoolean("oben"),
            account.picture(if (isGroup(chat, others)) cid else others.firstOrNull() ?: cid))
    }.filter { query.isBlank() || it.title.contains(query.trim(), true) || it.last.contains(query.trim(), true) }

/** Eine Gruppe hat mehr als ein anderes Mitglied oder einen eigenen Titel, oder wurde als Gruppe begonnen. */
internal fun isGroup(chat: JSONObject, others: List<String>) =
    chat.optBoolean("gruppe") || others.size > 1 || chat.optString("title").isNotEmpty()

/**
 * The remembered state lives only in this composition. It holds the filter key, the search text,
 * rowMenu (the cid whose action sheet is open, or null) and choosing (whether the filter sheet is
 * open). Everything else comes from the parameters.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatList(account: Account, version: Int, seen: SnapshotStateMap<String, Int>, serverProblem: String?,
    unrestricted: Boolean, onOpen: (String) -> Unit, onNew: () -> Unit, onSettings: () -> Unit,
    onUnrestrict: () -> Unit, notifyingOn: Boolean, onNotifications: () -> Unit,
    onChatAction: (String, String) -> Unit) {
    val colors = palette()
    // Holds a key from FILTERS ("alle" or "geloescht"), not a title. chatOffers and the action
    // sheet compare against these keys.
    val filter = remember { mutableStateOf("alle") }
    val query = remember { mutableStateOf("") }
    val rowMenu = remember { mutableStateOf<String?>(null) }
    val choosing = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Rows are rebuilt only when one of these three keys changes. A change in the account
    // therefore shows once the caller passes a new version.
    val offers = remember(version, filter.value, query.value) { chatOffers(account, filter.value, query.value) }
    // The effect restarts on every filter change and scrolls back to the first item, so the other
    // list does not open halfway down.
    LaunchedEffect(filter.value) { listState.scrollToTop() }

    Column(Modifier.fillMaxSize().background(colors.background).windowInsetsPadding(WindowInsets.systemBars)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any filter other than "alle" shows the FilterOn glyph. This way a narrowed list is
            // visible from the toolbar.
            GlyphButton(if (filter.value == "alle") Glyph.Filter else Glyph.FilterOn, "Filter") { choosing.value = true }
            Spacer(Modifier.weight(1f))
            GlyphButton(Glyph.Gear, "Einstellungen", onSettings)
            GlyphButton(Glyph.Compose, "Neue Nachricht", onNew)
        }
        // weight(1f) gives the list all the height left under the toolbar row.
        LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
            // The first item is always the filter item, even when there are no chats. It receives
            // the query state and the problem, notification and restriction flags.
            item { FilterItemContent(filter, query, colors, serverProblem, notifyingOn, onNotifications, unrestricted, onUnrestrict) }
            // The empty text depends on the filter, so an empty "deleted" view reads differently
            // from an empty inbox.
            if (offers.isEmpty()) item {
                BasicText(if (filter.value == "geloescht") "Keine gelöschten Unterhaltungen" else "Keine Unterhaltungen",
                    Modifier.padding(16.dp), style = style(15f, 400, colors.secondary))
            }
            items(offers.size, ChatListItemKey({ it.cid }, offers), ChatListItemContentType(ChatListDefaultNull, offers)) { i ->
                val o = offers[i]
                // A chat whose messages were all seen while it was open shows no unread count,
                // even before markRead has come back.
                val unread = if ((seen[o.cid] ?: -1) >= o.count) 0 else o.unread
                // The whole row takes both a tap and a long press. Both handlers are built from
                // the row's cid, and the long-press one gets rowMenu, which the action sheet below
                // reads.
                Row(
                    Modifier.fillMaxWidth()
                        .combinedClickable(onClick = ChatRowOpenAction(o.cid, onOpen, filter, rowMenu),
                            onLongClick = ChatRowMenuSetter(o.cid, rowMenu))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(o.title, o.picture, 52.dp)
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Title and marks take the room up to the time, which ends at the right edge.
                            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                                // weight(1f, false) lets a long title shrink and end in an
                                // ellipsis without filling the row. The pinned and muted marks
                                // then sit right after the text instead of at the far end.
                                BasicText(o.title, Modifier.weight(1f, false), style = style(17f, 600, colors.label),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (o.pinned) Mark(Glyph.Flag, "Angeheftet")
                                if (o.muted) Mark(Glyph.BellOff, "Stumm")
                            }
                            // at is 0 only when the chat has no last message, so no time is drawn
                            // then.
                            if (o.at > 0) BasicText(whenShort(o.at), Modifier.padding(start = 8.dp), style = style(15f, 400, colors.secondary))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The preview takes the width left beside the badge and is cut to two
                            // lines.
                            BasicText(o.last, Modifier.weight(1f), style = style(15f, 400, colors.secondary),
                                maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The badge is grey for muted chats and blue otherwise. The 20dp
                            // minimum keeps a one-digit count round, while longer counts widen it
                            // into a pill.
                            if (unread > 0) Box(
                                Modifier.padding(start = 8.dp).sizeIn(minWidth = 20.dp, minHeight = 20.dp).clip(CircleShape)
                                    .background(if (o.muted) colors.secondary else colors.blue).padding(horizontal = 6.dp)
                                    .semantics { contentDescription = "$unread ungelesen" },
                                contentAlignment = Alignment.Center,
                            ) { BasicText("$unread", style = style(13f, 600, colors.background)) }
                        }
                    }
                }
                // Each row is followed by a separator, including the last one.
                Separator()
            }
        }
    }

    // The sheet highlights the index of the current key. A pick stores that entry's key, not its
    // title, and closes the sheet.
    if (choosing.value) {
        ChoiceSheet(options = FILTERS.map { it.second }, FILTERS.indexOfFirst { it.first == filter.value },
            onPick = { filter.value = FILTERS[it].first; choosing.value = false }, onDismiss = { choosing.value = false })
    }
    // Copying rowMenu into a local val lets the null checks apply, and the onPick lambda keeps
    // this cid.
    val menuFor = rowMenu.value
    // If the cid is no longer among the offers, no sheet shows but rowMenu keeps its value. The
    // sheet comes back if the cid reappears.
    val offer = offers.firstOrNull { it.cid == menuFor }
    if (menuFor != null && offer != null) {
        // Only the key of each pair reaches onChatAction. The deleted view offers restore and
        // final delete; otherwise each toggle is picked from the row's current state. The
        // read/unread choice uses offer.unread, not the badge value adjusted by seen.
        val actions = if (filter.value == "geloescht") listOf("wiederherstellen" to "Wiederherstellen", "endgueltig" to "Endgültig löschen")
        else listOf(
            if (offer.muted) "laut" to "Laut schalten" else "stumm" to "Stumm schalten",
            if (offer.unread > 0) "gelesen" to "Als gelesen markieren" else "ungelesen" to "Als ungelesen markieren",
            if (offer.pinned) "loesen" to "Lösen" else "anheften" to "Anheften",
            "loeschen" to "Löschen",
        )
        // Passing -1 leaves every action unhighlighted.
        ChoiceSheet(options = actions.map { it.second }, -1, onPick = {
            // Marked unread again, the chat must not count as seen.
            if (actions[it].first == "ungelesen") seen.remove(menuFor)
            rowMenu.value = null
            onChatAction(menuFor, actions[it].first)
        }, onDismiss = { rowMenu.value = null })
    }
}

/** Kleines Zeichen hinter dem Titel, mit Text für Vorleser. */
@Composable
private fun Mark(glyph: Glyph, label: String) {
    // The label is attached as contentDescription to the box around the icon, so screen readers
    // announce the mark.
    Box(Modifier.padding(start = 4.dp).semantics { contentDescription = label }) {
        GlyphIcon(glyph, color = palette().secondary, size = 14.dp)
    }
    Spacer(Modifier.width(2.dp))
}
