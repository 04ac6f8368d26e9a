package io.github.dalnotor.lichat.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.EFFECTS
import io.github.dalnotor.lichat.core.TEXT_EFFECTS

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

// ChatMessageItem — un message dans la LazyColumn de ChatScreen.
// FR : un message dans la LazyColumn de ChatScreen.
// RU : сообщение в LazyColumn экрана чата.
internal class ChatMessageItem(
    private val list: List<JSONObject>,
    private val albums: AlbumRuns,
    private val colors: Palette,
    private val account: Account,
    private val isGroup: Boolean,
    private val replyTo: MutableState<JSONObject?>,
    private val menuFor: MutableState<JSONObject?>,
    private val versionsOf: MutableState<String?>,
    private val cid: String,
    private val actions: AttachmentActions,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val chat: JSONObject,
    private val typing: List<String>,
    private val peek: Animatable<Float, AnimationVector1D>,
    private val peekMax: Float,
    private val bounds: MutableMap<String, Rect>,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        Column {
            // The list is drawn reversed, so item index 0 maps to the newest message; with 10
            // messages, index 0 reads position 9 and index 9 reads position 0.
            val pos = list.size - 1 - index
            val m = list[pos]
            // Non-leading album members leave an empty item here because the album's leader draws
            // the whole run.
            if (m.optString("mid") in albums.hidden) return@Column
            // When set, the leader's run starts with the album's first message, so "previous" is
            // measured from the album start rather than from this message.
            val album = albums.leaders[m.optString("mid")]
            // FR : message précédent (avant le début de l'album).
            // RU : предыдущее сообщение (перед началом альбома).
            val vorher = list.getOrNull(
                (album?.first()?.let { list.indexOf(it) } ?: pos) - 1,
            )
            // "at" is in seconds, so 900 means a gap of more than 15 minutes starts a new time
            // header, as does having no previous message.
            if (vorher == null || m.optLong("at") - vorher.optLong("at") > 900) {
                // A result containing ':' gets the "Heute" prefix; any other result is shown
                // unchanged.
                val ts = whenShort(m.optLong("at"))
                BasicText(
                    text = if (ts.contains(':')) "Heute $ts" else ts,
                    modifier = Modifier.fillMaxWidth()
                        .padding(top = 12.dp, bottom = 4.dp),
                    style = style(11f, 600, colors.secondary)
                        .copy(textAlign = TextAlign.Center),
                )
            }
            // System messages show only the header and a centred line, with no sender name,
            // bubble, reactions or ticks.
            if (m.optBoolean("system")) {
                BasicText(
                    m.optString("text"),
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    style(11f, 400, colors.secondary)
                        .copy(textAlign = TextAlign.Center),
                )
                // Column is inline, so this return leaves the whole item function, not just the
                // column.
                return
            }
            // Ownership is decided by comparing the sender with the signed-in username; everything
            // below aligns on it.
            val eigen = m.optString("from") == account.username
            if (m.optBoolean("zurueckgerufen")) {
                // FR : le message widerrufen s'affiche en une ligne
                //      italique, sans bulle (ni réponse, ni réactions).
                //      RU : отозванное сообщение — курсивная строка
                //       без пузыря (ни ответа, ни реакций).
                BasicText(
                    text = if (eigen) "Du hast eine Nachricht widerrufen."
                        else "${account.display(m.optString("from"))} hat eine Nachricht widerrufen.",
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    style = style(13f, 400, colors.secondary).copy(
                        textAlign = if (eigen) TextAlign.End
                        else TextAlign.Start,
                        fontStyle = FontStyle.Italic,
                    ),
                )
                return@Column
            }
            // The sender name appears only for other people's group messages, and only when the
            // sender differs from the previous message. A missing previous message counts as
            // different.
            if (!eigen && isGroup
                && vorher?.optString("from") != m.optString("from")
            ) {
                BasicText(
                    account.display(m.optString("from")),
                    Modifier.padding(start = 12.dp, top = 6.dp),
                    style(11f, 400, colors.secondary),
                )
            }
            // The forwarded label sits on the same side as the bubble.
            if (m.optBoolean("weitergeleitet")) {
                BasicText(
                    "↪ Weitergeleitet",
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 1.dp),
                    style(12f, 400, colors.secondary).copy(
                        textAlign = if (eigen) TextAlign.End
                            else TextAlign.Start,
                        fontStyle = FontStyle.Italic,
                    ),
                )
            }
            val reply = m.optJSONObject("antwort")
            if (reply != null) {
                // FR : aperçu de réponse cliquable → message cité.
                // RU : кликабельное превью ответа → перейти к цитируемому сообщению.
                val ziel = if (reply.has("mid")) list.indexOfFirst {
                    // The target is -1 when the quote has no mid or the quoted message is not in
                    // the list; the click is then disabled.
                    it.optString("mid") == reply.optString("mid")
                } else {
                    -1
                }
                Box(
                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 4.dp, end = 12.dp),
                    contentAlignment = if (eigen) Alignment.CenterEnd
                        else Alignment.CenterStart,
                ) {
                    val autor =
                        if (reply.optString("from") == account.username) "Du"
                            else account.display(reply.optString("from"))
                    // The group suffix is added only when "gruppe" is non-empty.
                    val grp = reply.optString("gruppe").takeIf {
                        it.isNotEmpty()
                    }?.let { " in „$it“" } ?: ""
                    BasicText(
                        text =
                            "↩ $autor$grp: " + if (reply.optBoolean("zurueckgerufen")) {
                                "Nachricht widerrufen"
                            } else {
                                reply.optString("text")
                            },
                        modifier = Modifier.widthIn(max = 260.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, colors.fill, RoundedCornerShape(12.dp))
                            .clickable(enabled = ziel >= 0) {
                                // With 10 messages and the target at position 7, this scrolls to
                                // item 2, or to item 3 while someone is typing.
                                scope.launch {
                                    // The list is drawn reversed; the removed notice and the
                                    // typing row come before the messages.
                                    scrollToMessage(listState, list, ziel, chat, typing)
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        style = style(13f, 400, colors.secondary),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            val mid = m.optString("mid")
            // The offset is keyed by mid, so an item reused for another message starts unswiped.
            val swipe = remember(mid) { mutableStateOf(0f) }
            // Drag deltas arrive in pixels, so the 64 dp threshold is converted with the current
            // density.
            val swipeThreshold = with(LocalDensity.current) {
                64.dp.toPx()
            }
            // FR : geste de réponse ; le `pointerInput` se relance sur la
            //      clé `mid` (pas sur m) : la clé identifie le message.
            //      RU : жест для ответа; `pointerInput` перезапускается
            //       по ключу mid (не m): ключ идентифицирует сообщение.
            // The running gesture reads the newest m, so a reply after an edit quotes the edit.
            val latest = rememberUpdatedState(m)
            val gestures =
                Modifier.offset { IntOffset(swipe.value.toInt(), 0) }
                    .pointerInput(mid) {
                        // A rightward swipe past 64 dp sets the reply target; leftward drags are
                        // left to the list, where they reveal the times.
                        detectReplyGestures(swipeThreshold, mid, latest, swipe, replyTo)
                    }.semantics {
                        // Without a mid there is nothing to address, so no accessibility actions
                        // are offered.
                        if (mid.isNotEmpty()) {
                            customActions = listOf(
                                CustomAccessibilityAction("Antworten") {
                                    replyTo.value = m
                                    true
                                },
                                CustomAccessibilityAction("Reagieren") {
                                    menuFor.value = m
                                    true
                                }
                            )
                        }
                    }
            // FR : pièce jointe du message.
            //      RU : вложение сообщения.
            val anhang = m.optJSONObject("anhang")
            // FR : historique des éditions : capsules au-dessus de la bulle
            //      quand déroulé.
            //      RU : история редактирования: капсулы над пузырём,
            //       когда развернуто.
            val edits = m.optJSONArray("bearbeitet")
            // Only one message can show its versions at a time, because a single mid is stored in
            // versionsOf.
            if (edits != null && versionsOf.value == mid) {
                repeat(edits.length()) { k ->
                    BasicText(
                        text = edits.getJSONObject(k).optString("text"),
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 1.dp),
                        style = style(13f, 400, colors.secondary).copy(
                            textAlign = if (eigen) TextAlign.End
                                else TextAlign.Start,
                        ),
                    )
                }
            }
            // FR : heure glissée depuis la droite, centrée verticalement ;
            //      apparaît pendant que la rangée glisse vers la gauche.
            //      RU : время, выдвигаемое справа, по центру по вертикали;
            //       появляется, пока строка сдвигается влево.
            Box(
                Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // peek is shared by every item, so one gesture reveals all times at once. The
                // label is composed only while peek is above zero.
                if (peek.value > 0f) {
                    // "at" holds seconds and Date expects milliseconds, hence ×1000. The German
                    // locale gives a 24-hour HH:mm.
                    val zeit = SimpleDateFormat("HH:mm", Locale.GERMANY)
                        .format(Date(m.optLong("at") * 1000))
                    BasicText(
                        text = zeit,
                        modifier = Modifier.align(Alignment.CenterEnd)
                            .offset {
                                // At peek 0 the label sits peekMax pixels to the right and is
                                // transparent. At peek = peekMax it rests in place and is fully
                                // opaque. At half of peekMax it is half shifted and half visible.
                                IntOffset(
                                    (peekMax - peek.value).toInt(),
                                    0,
                                )
                            }
                            .alpha(peek.value / peekMax),
                        style = style(11f, 400, colors.secondary),
                    )
                }
                // The row moves left by exactly the distance the time label slides in, so the two
                // stay in step.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 2.dp)
                        .offset { IntOffset(-peek.value.toInt(), 0) },
                    horizontalArrangement =
                        if (eigen) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // FR : avatar à gauche d'une bulle de groupe sans
                    //      pièce jointe.
                    // RU : аватар слева от пузыря группы без вложения.
                    if (!eigen && isGroup && anhang == null) {
                        // Avatars are shown only beside other people's group bubbles without an
                        // attachment.
                        Box(
                            modifier = Modifier.padding(end = 6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Avatar(
                                account.display(m.optString("from")),
                                account.picture(
                                    m.optString("from"),
                                ),
                                28.dp,
                            )
                        }
                    }
                    // FR : masque la bulle tant que le menu de réactions
                    //      est ouvert sur ce message.
                    //      RU : скрывает пузырь, пока меню реакций
                    //       открыто для этого сообщения.
                    val menuMid = menuFor.value?.optString("mid")
                    // Alpha 0 hides the bubble but keeps its space, so the list does not jump
                    // while the menu is open. An empty mid never hides, otherwise every message
                    // without a mid would match.
                    val bubbleAlpha =
                        if (menuMid == mid && mid.isNotEmpty()) 0f else 1f
                    // The gesture modifier wraps the reactions too, so the swipe moves the bubble
                    // together with its reactions.
                    Reacted(
                        m,
                        account,
                        gestures.alpha(bubbleAlpha),
                    ) {
                        // The album run is passed through, so a leader can draw its hidden
                        // members.
                        MessageContent(
                            m = m,
                            eigen = eigen,
                            mid = mid,
                            bounds = bounds,
                            menuFor = menuFor,
                            album = album,
                            anhang = anhang,
                            actions = actions,
                        )
                    }
                }
            }
            // FR : message marqué → « ★ Markiert » sous la bulle.
            if (m.optBoolean("markiert")) {
                BasicText(
                    "★ Markiert",
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 1.dp),
                    style(11f, 600, colors.orange).copy(
                        textAlign = if (eigen) TextAlign.End
                            else TextAlign.Start,
                    ),
                )
            }
            // FR : effet → lien « Wiedergeben » pour rejouer l'animation.
            //      Pas pour les effets de texte ni « tinte ».
            //      RU : эффект → ссылка «Wiedergeben», чтобы повторить
            //       анимацию. Не для текстовых эффектов и не для «tinte».
            m.optString("effekt").let { ef ->
                ef.takeIf {
                    // The replay link needs a known effect that is neither a text effect nor
                    // "tinte".
                    it in EFFECTS && it !in TEXT_EFFECTS
                        && it != "tinte"
                }
            }?.let { ef ->
                BasicText(
                    "↻ Wiedergeben",
                    Modifier.fillMaxWidth()
                        .clickable(role = Role.Button) { Effects.play(mid, ef) }
                        .padding(horizontal = 12.dp, vertical = 2.dp)
                        // FR : TalkBack : désigne l'action, dit l'effet
                        //      RU : TalkBack: назвать действие, назвать
                        //        эффект.
                        .semantics {
                            // EFFECTS[ef] cannot be missing here because membership was checked
                            // above.
                            contentDescription =
                                "Effekt ${EFFECTS[ef]} wiedergeben"
                        },
                    style(11f, 600, colors.blue).copy(
                        textAlign = if (eigen) TextAlign.End
                            else TextAlign.Start,
                    ),
                )
            }
            // The label names the next action: "Bearbeitet" expands the versions, the other text
            // collapses them.
            if (edits != null) {
                BasicText(
                    if (versionsOf.value == mid) "Frühere Versionen ausblenden"
                        else "Bearbeitet",
                    Modifier.fillMaxWidth()
                        .clickable {
                            // Tapping the expanded message collapses it; tapping another message
                            // moves the expansion there.
                            versionsOf.value =
                                if (versionsOf.value == mid) null else mid
                        }
                        .padding(horizontal = 12.dp, vertical = 2.dp),
                    style(11f, 600, colors.blue).copy(
                        textAlign = if (eigen) TextAlign.End
                            else TextAlign.Start,
                    ),
                )
            }
            // FR : accusés sous mes bulles ; les messages vocaux n'en ont
            //      pas, sauf en cas d'échec.
            //      RU : отметки под моими пузырями; у голосовых их нет,
            //       кроме случая ошибки.
            if (eigen && (anhang?.optString("art") != "sprache"
                    || account.tick(cid, m).first == "fehler")
            ) {
                // The retry lambda is remembered per actions and message object, so TickLine gets
                // the same instance across recompositions. It resends by mid.
                TickLine(
                    account.tick(cid, m),
                    m.optLong("at"),
                    // FR : renvoi explicite par le geste « Réessayer ».
                    //      RU : явная повторная отправка жестом «Повторить».
                    remember(actions, m) {
                        { actions.retry(m.optString("mid")) }
                    },
                )
            }
        }
    }
}
