/*
 * Shows one open conversation. Each new version makes a copy of the chat JSON under account.lock,
 * and the message list, album runs, typing users, header, pinned bar and input bar are all read
 * from that copy. Several MutableStates are shared between ChatMessageItem, menuEntries,
 * MessageMenu and the input bar, so an action in one changes the others. They hold the reply
 * target, the message whose menu is open, which message shows earlier versions, the message to
 * forward and whether the emoji picker is open. key(cid) discards all remembered state when a
 * different chat is shown.
 */
package io.github.dalnotor.lichat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.EDIT_MAX
import io.github.dalnotor.lichat.core.EDIT_WINDOW_S
import io.github.dalnotor.lichat.core.EFFECTS
import io.github.dalnotor.lichat.core.UNSEND_WINDOW_S
import io.github.dalnotor.lichat.core.describe
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Die Schnell-Reaktionen im Nachrichtenmenü. */
private val QUICK = listOf("❤️", "👍", "😂", "😮", "😢", "🙏")

/**
 * Ein Gespräch: Kopf (zurück, Titel → Info), Problemzeile, die umgekehrte Liste der Nachrichten
 * (unten zuerst der Hinweis „entfernt“, dann wer tippt, dann die Nachrichten), die Eingabeleiste,
 * das Nachrichtenmenü und die Effekte.
 */
@Composable
fun ChatScreen(account: Account, cid: String, version: Int, problem: String?, onBack: () -> Unit, onInfo: () -> Unit,
    onReply: (String, String?) -> Unit, actions: AttachmentActions, onReact: (String, String) -> Unit,
    onEdit: (String, String) -> Unit, onUnsend: (String) -> Unit, onDelete: (String) -> Unit,
    onSend: (String, String?, Boolean, Long?, String?) -> Unit, more: MoreActions) = key(cid) {
    val colors = palette()
    // A copy taken under the lock, so the list does not change under the composition.
    val chat = remember(version) { synchronized(account.lock) { JSONObject(account.chat(cid).toString()) } }
    // Turns the "messages" array into a list of JSONObjects; a missing array gives an empty list.
    // Because it is keyed on the copy, it changes only with a new version.
    val list = remember(chat) { chat.optJSONArray("messages")?.let { a -> List(a.length()) { a.getJSONObject(it) } }.orEmpty() }
    val albums = remember(list) { albumRuns(list) }
    // Any exception from draftQuote leaves quote null instead of failing the screen.
    val quote = remember(version) { runCatching { account.draftQuote(cid) }.getOrNull() }
    // Worked out on every composition, from the copy and the current list of other members.
    val isGroup = isGroup(chat, account.others(cid))
    val replyTo = remember { mutableStateOf<JSONObject?>(null) }
    // A non-null value opens MessageMenu. The emoji picker keeps it set so it still knows which
    // message to react to.
    val menuFor = remember { mutableStateOf<JSONObject?>(null) }
    // Holds the mid whose earlier versions are shown, so at most one message shows them at a time.
    val versionsOf = remember { mutableStateOf<String?>(null) }
    val forwarding = remember { mutableStateOf<JSONObject?>(null) }
    val reacting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Horizontal offset driven by dragging the list. peekMax, 56dp in pixels, is passed along as
    // its bound.
    val peek = remember { Animatable(0f) }
    val peekMax = with(LocalDensity.current) { 56.dp.toPx() }
    // A plain map, not state, so writing to it does not cause recomposition.
    val bounds = remember { mutableMapOf<String, Rect>() }
    val composer = remember { Composer(cid) }
    // Typing users are re-read whenever typingClock changes. tickTypingClock is restarted whenever
    // the typists or the clock change.
    val typingClock = remember { mutableStateOf(0L) }
    // The user's own name is removed, so one's own typing never shows.
    val typists = remember(chat, typingClock.value) { account.typers(cid).filter { it != account.username } }
    LaunchedEffect(typists, typingClock.value) { tickTypingClock(typists, typingClock) }
    // The Unit key runs this once on entry. The disposal runs when the screen leaves, or when
    // key(cid) switches to another chat.
    DisposableEffect(Unit) { SecretShownCleanup() }
    // Effects of messages already there when the chat opens count as played; new ones play once.
    remember { list.forEach { if (it.optString("effekt").isNotEmpty()) Effects.played.add(it.optString("mid")) } }
    // Runs again for every new list. Example: m1 had an effect when the chat opened, so the
    // remember above marked it played. When m2 arrives with a name listed in EFFECTS, only m2 is
    // played. Messages without a mid never play.
    LaunchedEffect(list) {
        list.filter { it.optString("effekt") in EFFECTS && it.optString("mid").let { mid -> mid.isNotEmpty() && mid !in Effects.played } }
            .forEach { Effects.play(it.optString("mid"), it.optString("effekt")) }
    }
    // After my own send the list jumps to the newest message.
    LaunchedEffect(list.lastOrNull()?.optString("mid")) {
        // Keyed on the newest mid, so only a new last message triggers it. With reverseLayout, the
        // first item sits at the bottom, the newest end.
        if (list.lastOrNull()?.optString("from") == account.username) listState.scrollToTop()
    }
    // A non-empty value shows the removal notice and hides the input bar.
    val removedBy = chat.optString("removed")
    // Used by the composer sheets. It attaches the current reply target's mid, turns an empty
    // effect into null, then clears the reply.
    val onSendWith: (String, Boolean, Long?, String) -> Unit = { text, silent, at, effect ->
        onSend(text, replyTo.value?.optString("mid"), silent, at, effect.ifEmpty { null })
        replyTo.value = null
    }
    Box(Modifier.fillMaxSize().background(colors.background)) {
        // The union with the IME insets keeps the input bar above the on-screen keyboard.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.ime))) {
            Row(Modifier.fillMaxWidth().background(colors.bar).padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                GlyphButton(Glyph.Back, "Zurück", onBack)
                // The whole title block opens the info screen. Its second line shows who is
                // typing, otherwise "Info".
                Column(Modifier.weight(1f).clickable(role = Role.Button, onClick = onInfo).padding(horizontal = 8.dp)) {
                    BasicText(account.title(cid), Modifier.semantics { heading() }, style(17f, 600, colors.label),
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                    BasicText(if (typists.isNotEmpty()) typingLabel(typists.map { account.display(it) }) else "Info",
                        style = style(12f, 400, colors.secondary), maxLines = 1)
                }
                // A picture is shown only for a one-to-one chat with exactly one other member;
                // otherwise the avatar shows initials.
                val peer = account.others(cid).singleOrNull()
                Avatar(account.title(cid), if (!isGroup && peer != null) account.picture(peer) else null, 32.dp)
            }
            if (problem != null) BasicText(problem, Modifier.fillMaxWidth().background(colors.red.copy(alpha = .12f))
                .padding(horizontal = 16.dp, vertical = 6.dp), style(13f, 400, colors.red))
            // The pinned message sits under the header; a tap scrolls to it.
            val pinned = chat.optString("angeheftet").let { pid -> list.indexOfFirst { it.optString("mid") == pid && pid.isNotEmpty() } }
            // pinned is the index of the mid stored under "angeheftet". It is -1 when that value
            // is empty or not in the list, and then no bar is drawn.
            if (pinned >= 0) BasicText("📌 " + describe(list[pinned]), Modifier.fillMaxWidth().background(colors.bar)
                .clickable { scope.launch { scrollToMessage(listState, list, pinned, chat, typists) } }
                .padding(horizontal = 16.dp, vertical = 6.dp), style(13f, 400, colors.label), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Bundles everything a message row needs and is rebuilt on each composition.
            val messageItem = ChatMessageItem(list, albums, colors, account, isGroup, replyTo, menuFor, versionsOf, cid, actions,
                scope, listState, chat, typists, peek, peekMax, bounds)
            // A leftward drag anywhere on the list slides every row aside and reveals the times.
            LazyColumn(Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) {
                // pointerInput(Unit) keeps one detector for the whole screen, with the values
                // captured the first time. Each drag step launches snapPeekBack; end and cancel
                // both launch animatePeekReset.
                detectHorizontalDragGestures(onDragEnd = { scope.launch { animatePeekReset(peek) } },
                    onDragCancel = { scope.launch { animatePeekReset(peek) } },
                    onHorizontalDrag = { _, delta -> scope.launch { snapPeekBack(peek, delta, peekMax) } })
            }, state = listState, reverseLayout = true) {
                // In item order, so from the bottom up under reverseLayout: the removal notice,
                // the typing row, then the messages.
                if (removedBy.isNotEmpty()) item { RemovedNotice(account.display(removedBy), colors) }
                if (typists.isNotEmpty()) item { TypingRow(typists, account, isGroup) }
                items(list.size) { i -> with(messageItem) { invoke(i) } }
            }
            // Hidden once the user was removed or has left. On submit, an open edit goes to onEdit
            // with that message's mid, otherwise the text goes to onReply with the reply target.
            // Edit, reply and field are then cleared.
            if (removedBy.isEmpty() && !chat.optBoolean("verlassen")) InputBar(cid, composer, actions, replyTo, quote, account::display) { text ->
                val editing = composer.editing.value
                if (editing != null) onEdit(editing.optString("mid"), text) else onReply(text, replyTo.value?.optString("mid"))
                composer.editing.value = null; replyTo.value = null
                composer.field.value = TextFieldValue("")
            }
        }
        // Shown while a message is selected. Quick reactions close the menu themselves; "＋" only
        // sets reacting.
        menuFor.value?.let { m ->
            MessageMenu(m, account, { menuFor.value = null }, onReact = { onReact(m.optString("mid"), it) },
                onMore = { reacting.value = true }, entries = menuEntries(m, account, isGroup, versionsOf, replyTo, composer,
                    forwarding, more, onUnsend, onDelete))
        }
        // Drawn after the menu, so the picker lies on top of it. target is read before any state
        // is cleared. A tap outside, Back or a pick clears both reacting and menuFor.
        if (reacting.value) {
            val target = menuFor.value
            BackHandler { reacting.value = false; menuFor.value = null }
            Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable { reacting.value = false; menuFor.value = null },
                Alignment.BottomCenter) {
                EmojiPicker({ emoji ->
                    target?.let { onReact(it.optString("mid"), emoji) }
                    reacting.value = false; menuFor.value = null
                }, Modifier.fillMaxWidth().height(320.dp))
            }
        }
        // The chat list is remembered only while this sheet is shown. forwarding is cleared before
        // forward is called.
        forwarding.value?.let { m ->
            val chats = remember { account.visibleChats() }
            ChoiceSheet(options = chats.map { account.title(it) }, -1, onPick = { i ->
                forwarding.value = null
                more.forward(m.optString("mid"), chats[i])
            }, onDismiss = { forwarding.value = null })
        }
        // Always composed and given onSendWith, so sends from these sheets also carry the reply
        // target.
        InputBarSheets(composer, onSendWith)
        // The trailing lambda clears Effects.screen, which removes the full-screen effect.
        Effects.screen?.let { (kind, seed) -> ScreenEffect(kind, seed) { Effects.screen = null } }
    }
}

/** Die Einträge des Nachrichtenmenüs, je nach Nachricht. */
private fun menuEntries(m: JSONObject, account: Account, isGroup: Boolean, versionsOf: MutableState<String?>,
    replyTo: MutableState<JSONObject?>, composer: Composer, forwarding: MutableState<JSONObject?>, more: MoreActions,
    onUnsend: (String) -> Unit, onDelete: (String) -> Unit): List<Pair<String, () -> Unit>> {
    val mid = m.optString("mid")
    val mine = m.optString("from") == account.username
    // Seconds since the message's "at". A missing "at" reads as 0, so age becomes the current
    // epoch time and falls outside every window.
    val age = System.currentTimeMillis() / 1000 - m.optLong("at")
    val edits = m.optJSONArray("bearbeitet")
    val starred = m.optBoolean("markiert")
    return buildList {
        add("Antworten" to { replyTo.value = m; composer.editing.value = null })
        // Editing is offered only for one's own messages without "anhang", within EDIT_WINDOW_S,
        // while "bearbeitet" holds fewer than EDIT_MAX entries. At EDIT_MAX entries the item
        // disappears.
        if (mine && !m.has("anhang") && age <= EDIT_WINDOW_S && (edits?.length() ?: 0) < EDIT_MAX)
            // Clears any reply and loads the text into the field, so the next submit in the input
            // bar goes to onEdit.
            add("Bearbeiten" to { composer.editing.value = m; replyTo.value = null; composer.field.value = TextFieldValue(m.optString("text")) })
        // Present only for edited messages. The label and the action toggle whether this mid shows
        // its earlier versions.
        if (edits != null) add((if (versionsOf.value == mid) "Frühere Versionen ausblenden" else "Frühere Versionen") to {
            versionsOf.value = if (versionsOf.value == mid) null else mid
        })
        add("Weiterleiten …" to { forwarding.value = m })
        add("Anheften" to { more.pin(mid) })
        add((if (starred) "Markierung entfernen" else "Markieren") to { more.star(mid, !starred) })
        // Offered only in groups, for other people's messages.
        if (isGroup && !mine) add("Privat antworten" to { more.privateReply(m) })
        add("Teilen …" to { more.share(m) })
        // Unsending is offered only for one's own messages within UNSEND_WINDOW_S. Deleting is
        // always offered.
        if (mine && age <= UNSEND_WINDOW_S) add("Widerrufen" to { onUnsend(mid) })
        add("Löschen" to { onDelete(mid) })
    }
}

/** Das Menü über der gedrückten Nachricht: Reaktionen, die Nachricht selbst und die Aktionen. */
@Composable
private fun MessageMenu(m: JSONObject, account: Account, onClose: () -> Unit, onReact: (String) -> Unit, onMore: () -> Unit, entries: List<Pair<String, () -> Unit>>) {
    val colors = palette()
    val mine = m.optString("from") == account.username
    // The reaction the user already gave, looked up by username. The matching quick emoji is drawn
    // on the fill colour.
    val own = reactionsOf(m)[account.username]
    BackHandler(onBack = onClose)
    Box(Modifier.fillMaxSize().background(Color(0x66000000)).clickable(onClick = onClose)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            Row(Modifier.clip(RoundedCornerShape(22.dp)).background(colors.cell).padding(4.dp)) {
                (QUICK.map { it to it } + ("＋" to "Weitere Reaktionen")).forEach { (emoji, label) ->
                    Box(Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).background(if (emoji == own) colors.fill else colors.cell)
                        .clickable(role = Role.Button) { if (emoji == "＋") onMore() else { onReact(emoji); onClose() } }
                        .semantics { contentDescription = label }, Alignment.Center) { BasicText(emoji, style = style(22f, 400, colors.label)) }
                }
            }
            // Shows the pressed message itself between the reactions and the actions.
            SimpleBubbleContent(m, mine).Content()
            Column(Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(13.dp)).background(colors.cell)) {
                entries.forEach { (label, action) ->
                    BasicText(label, Modifier.fillMaxWidth().clickable(role = Role.Button) {
                        // The menu closes before the action runs. Actions that set state, such as
                        // replying or editing, therefore act after menuFor is cleared.
                        onClose(); action()
                    }.padding(horizontal = 16.dp, vertical = 11.dp),
                        style(17f, 400, if (label == "Löschen" || label == "Widerrufen") colors.red else colors.label))
                }
            }
        }
    }
}
