package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.TextFieldValue
import io.github.dalnotor.lichat.core.Account
import org.json.JSONObject

// Placeholder until issue 10 lands: the chat screen, composer and bubble pieces, each throwing.
private fun pending(): Nothing = throw NotImplementedError("issue 10")

@Composable
fun ChatScreen(account: Account, cid: String, version: Int, problem: String?, onBack: () -> Unit, onInfo: () -> Unit,
    onReply: (String, String?) -> Unit, actions: AttachmentActions, onReact: (String, String) -> Unit,
    onEdit: (String, String) -> Unit, onUnsend: (String) -> Unit, onDelete: (String) -> Unit,
    onSend: (String, String?, Boolean, Long?, String?) -> Unit, more: MoreActions): Unit = pending()

@Composable
fun Bubble(m: JSONObject, mine: Boolean, modifier: Modifier = Modifier, gestureModifier: Modifier = Modifier,
    playing: Boolean = false, onOpen: (JSONObject) -> Unit = {}, load: ((JSONObject) -> ByteArray)? = null,
    album: List<JSONObject>? = null, group: AttachmentActions = AttachmentActions(), maxLines: Int = Int.MAX_VALUE): Unit = pending()

@Composable
fun MessageContent(m: JSONObject, eigen: Boolean, mid: String, bounds: Map<String, Rect>,
    menuFor: MutableState<JSONObject?>, textBubble: List<JSONObject>?, anhang: JSONObject?,
    actions: AttachmentActions): Unit = pending()

@Composable
fun Reacted(m: JSONObject, account: Account, modifier: Modifier, content: @Composable () -> Unit): Unit = pending()

@Composable
fun TickLine(tick: Pair<String, Long>, at: Long, onRetry: () -> Unit): Unit = pending()

@Composable
fun TypingBubble(isGroup: Boolean, label: String): Unit = pending()

fun typingLabel(names: List<String>): String = pending()

fun whenShort(at: Long): String = pending()

@Composable
fun EmojiPicker(onPick: (String) -> Unit, modifier: Modifier): Unit = pending()

fun inputBarSendWith(onSendWith: (String, Boolean, Long?, String) -> Unit, text: String,
    field: MutableState<TextFieldValue>, silent: Boolean, at: Long?): Unit = pending()
