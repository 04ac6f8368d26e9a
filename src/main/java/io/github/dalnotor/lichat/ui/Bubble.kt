package io.github.dalnotor.lichat.ui

import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.emojiOnly
import io.github.dalnotor.lichat.core.formatted
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Kurze Zeitangabe: heute „HH:mm“, sonst ohne Doppelpunkt („Gestern“, Wochentag, Datum). */
fun whenShort(at: Long): String {
    val then = Calendar.getInstance().apply { timeInMillis = at * 1000 }
    val today = Calendar.getInstance()
    fun day(c: Calendar) = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR)
    val days = ((today.timeInMillis - then.timeInMillis) / 86_400_000L).toInt()
    return when {
        day(then) == day(today) -> SimpleDateFormat("HH:mm", Locale.GERMANY).format(then.time)
        day(then) == day(today.apply { add(Calendar.DAY_OF_YEAR, -1) }) -> "Gestern"
        days in 0..5 -> SimpleDateFormat("EEEE", Locale.GERMANY).format(then.time)
        else -> SimpleDateFormat("dd.MM.yy", Locale.GERMANY).format(then.time)
    }
}

/** Die lichat-Formatierung als AnnotatedString; verdeckte Spoiler bleiben unlesbar. */
internal fun formattedText(text: String, hidden: Boolean, colors: Palette): AnnotatedString {
    val (plain, spans) = formatted(text)
    return buildAnnotatedString {
        append(plain)
        for (s in spans) when (s.kind) {
            "fett" -> addStyle(SpanStyle(fontWeight = FontWeight(600)), s.start, s.end)
            "kursiv" -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), s.start, s.end)
            "unter" -> addStyle(SpanStyle(textDecoration = TextDecoration.Underline), s.start, s.end)
            "durch" -> addStyle(SpanStyle(textDecoration = TextDecoration.LineThrough), s.start, s.end)
            "code" -> addStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = colors.fill), s.start, s.end)
            "zitat" -> addStyle(SpanStyle(color = colors.secondary, fontStyle = FontStyle.Italic), s.start, s.end)
            "spoiler" -> if (hidden) addStyle(SpanStyle(color = Color.Transparent, background = colors.secondary), s.start, s.end)
            "link" -> addLink(LinkAnnotation.Url(s.target ?: plain.substring(s.start, s.end),
                TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))), s.start, s.end)
        }
    }
}

/**
 * Eine Nachrichtenblase: Text mit Formatierung, Bild, Video, Sprachnachricht, Datei oder Album.
 * [modifier] trägt Lage und Effekt, [gestureModifier] die Gesten; ohne beide ist es die schlichte
 * Kopie für das Menü.
 */
@Composable
fun Bubble(m: JSONObject, mine: Boolean, modifier: Modifier = Modifier, gestureModifier: Modifier = Modifier,
    playing: Boolean = false, onOpen: (JSONObject) -> Unit = {}, load: ((JSONObject) -> ByteArray)? = null,
    album: List<JSONObject>? = null, actions: AttachmentActions = AttachmentActions(), maxLines: Int = Int.MAX_VALUE) {
    val colors = palette()
    val mid = m.optString("mid")
    val info = m.optJSONObject("anhang")
    // In an album the caption is the text of whichever member carries one.
    val text = album?.map { it.optString("text") }?.firstOrNull { it.isNotEmpty() } ?: m.optString("text")
    val big = album == null && info == null && emojiOnly(text) in 1..3
    val ink = m.optString("effekt") == "tinte" && mid !in SpoilerShown.ids
    val fg = if (mine) Color.White else colors.label
    Column(modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(18.dp))
        .background(if (big) Color.Transparent else if (mine) colors.blue else colors.theirs)
        .then(gestureModifier)) {
        when {
            album != null -> AlbumGrid(album, onOpen, load)
            info != null -> Attachment(m, info, mine, playing, onOpen, load, actions)
        }
        if (text.isNotEmpty()) BasicText(formattedText(text, mid !in SpoilerShown.ids, colors),
            Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
                .then(if (ink) Modifier.blur(6.dp).semantics { contentDescription = "Unsichtbare Tinte – tippen zum Aufdecken" } else Modifier),
            style(if (big) 40f else 17f, 400, fg), maxLines = maxLines, overflow = TextOverflow.Ellipsis)
        actions.uploading(mid)?.let { share ->
            Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText("Wird hochgeladen … ${(share * 100).toInt()} %", style = style(12f, 400, fg))
                Spacer(Modifier.width(8.dp))
                BasicText("Abbrechen", Modifier.clickable(role = Role.Button) { actions.cancelUpload(mid) }, style(12f, 600, fg))
            }
        }
    }
}

/** Bild-Vorschau eines Anhangs: erst die mitgeschickte Vorschau, sonst das ganze Bild. */
@Composable
private fun attachmentImage(info: JSONObject, load: ((JSONObject) -> ByteArray)?): ImageBitmap? {
    val id = info.optString("id")
    // Keyed by the id, so a bubble whose row now shows another attachment starts from that one's picture.
    val picture by key(id) { produceState(FullImages.cache.get(id), id) {
        if (value != null) return@produceState
        value = withContext(Dispatchers.IO) {
            runCatching {
                val preview = info.optString("vorschau")
                val bytes = if (preview.isNotEmpty()) Base64.decode(preview, Base64.DEFAULT)
                    else if (info.optString("art") == "bild" && load != null) load(info) else null
                bytes?.let { FullImages.decode(it) }
            }.getOrNull()
        }?.also { if (id.isNotEmpty()) FullImages.cache.put(id, it) }
    } }
    return picture
}

@Composable
private fun AlbumGrid(album: List<JSONObject>, onOpen: (JSONObject) -> Unit, load: ((JSONObject) -> ByteArray)?) {
    Column(Modifier.padding(2.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        album.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                row.forEach { member ->
                    val info = member.optJSONObject("anhang") ?: return@forEach
                    Thumbnail(info, load, Modifier.size(if (row.size == 1) 240.dp else 119.dp)
                        .clip(RoundedCornerShape(14.dp)).clickable { onOpen(info) })
                }
            }
        }
    }
}

@Composable
private fun Thumbnail(info: JSONObject, load: ((JSONObject) -> ByteArray)?, modifier: Modifier) {
    val picture = attachmentImage(info, load)
    val video = info.optString("art") == "video"
    Box(modifier.background(Color(0xFF2C2C2E)).semantics { contentDescription = if (video) "Video" else "Foto" },
        contentAlignment = Alignment.Center) {
        if (picture != null) Image(picture, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        if (video) Box(Modifier.size(44.dp).clip(CircleShape).background(Color(0x88000000)), Alignment.Center) {
            GlyphIcon(Glyph.Play, Color.White, 22.dp)
        }
    }
}

@Composable
private fun Attachment(m: JSONObject, info: JSONObject, mine: Boolean, playing: Boolean, onOpen: (JSONObject) -> Unit,
    load: ((JSONObject) -> ByteArray)?, actions: AttachmentActions) {
    val colors = palette()
    val fg = if (mine) Color.White else colors.label
    val mid = m.optString("mid")
    when (info.optString("art")) {
        "bild", "video" -> if (info.optBoolean("einmal")) {
            // View-once media are never drawn in the list; the bubble's tap hands them to the once-viewer.
            val seen = info.has("geoeffnet")
            Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                GlyphIcon(Glyph.Photo, fg, 18.dp)
                Spacer(Modifier.width(8.dp))
                BasicText(if (seen) "Geöffnet" else "Foto · Einmal-Ansicht", style = style(15f, 600, fg))
            }
        } else {
            val secret = info.optBoolean("geheim") && mid !in SecretShown.ids
            val scope = rememberCoroutineScope()
            Thumbnail(info, load, Modifier.size(240.dp).then(if (secret) Modifier.blur(30.dp)
                .clickable(role = Role.Button) {
                    // Secret media show for SECONDS, then cover up again.
                    SecretShown.ids.add(mid)
                    scope.launch { delay(SecretShown.SECONDS * 1000L); SecretShown.ids.remove(mid) }
                }.semantics { contentDescription = "Verdecktes Foto – tippen zum Ansehen" } else Modifier))
        }
        "sprache" -> Voice(info, fg, playing, onOpen, actions)
        else -> Row(Modifier.padding(horizontal = 12.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            GlyphIcon(Glyph.Document, fg, 22.dp)
            Spacer(Modifier.width(8.dp))
            BasicText(info.optString("name", "Datei"), style = style(15f, 600, fg), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Sprachnachricht: Abspielen/Pause, Wellenform mit Tippen zum Springen, Tempo. */
@Composable
private fun Voice(info: JSONObject, fg: Color, playing: Boolean, onOpen: (JSONObject) -> Unit, actions: AttachmentActions) {
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    LaunchedEffect(playing) {
        progress = null
        while (playing) { progress = actions.progress(); delay(200) }
    }
    val share = progress?.let { (at, of) -> if (of > 0) at.toFloat() / of else 0f } ?: 0f
    val wave = info.optJSONArray("welle")?.let { a -> List(a.length()) { a.optInt(it, 1) } }.orEmpty().ifEmpty { List(30) { 8 } }
    var width by remember { mutableStateOf(1) }
    Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        val running = playing && !actions.paused
        Box(Modifier.size(34.dp).clip(CircleShape).background(fg.copy(alpha = .2f))
            .clickable(role = Role.Button) { onOpen(info) }
            .semantics { contentDescription = if (running) "Pause" else "Abspielen" }, Alignment.Center) {
            GlyphIcon(if (running) Glyph.Pause else Glyph.Play, fg, 18.dp)
        }
        Spacer(Modifier.width(8.dp))
        Canvas(Modifier.width(130.dp).height(32.dp).onSizeChanged { width = it.width }
            .pointerInput(playing) { detectTapGestures { if (playing) actions.seek(it.x / width) } }
            .semantics { contentDescription = "Sprachnachricht" }) {
            val step = size.width / wave.size
            wave.forEachIndexed { i, v ->
                val h = size.height * v.coerceIn(1, 31) / 31f
                drawLine(if (i.toFloat() / wave.size < share) fg else fg.copy(alpha = .4f),
                    Offset(i * step + step / 2, (size.height - h) / 2), Offset(i * step + step / 2, (size.height + h) / 2),
                    step * .6f)
            }
        }
        Spacer(Modifier.width(8.dp))
        val seconds = progress?.let { it.first / 1000 } ?: info.optDouble("dauer", 0.0).toInt()
        BasicText("%d:%02d".format(seconds / 60, seconds % 60), style = style(12f, 400, fg))
        if (playing) BasicText((if (actions.speed == 1.5f) "1,5" else actions.speed.toInt().toString()) + "×",
            Modifier.padding(start = 6.dp).clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button) { actions.cycleSpeed() }
                .background(fg.copy(alpha = .2f)).padding(horizontal = 6.dp, vertical = 2.dp), style(12f, 600, fg))
    }
}

/** Eine Zeile der Liste: die Blase mit ihren Gesten (siehe [BubbleContent]). */
@Composable
fun MessageContent(m: JSONObject, eigen: Boolean, mid: String, bounds: MutableMap<String, Rect>,
    menuFor: MutableState<JSONObject?>, album: List<JSONObject>?, anhang: JSONObject?, actions: AttachmentActions) {
    Row { BubbleContent(m, eigen, mid, bounds, menuFor, album, anhang, actions, this).Content() }
}

/** Die Blase mit ihren Reaktionen darunter, gezählt je Emoji. */
@Composable
fun Reacted(m: JSONObject, account: Account, modifier: Modifier, content: @Composable () -> Unit) {
    val colors = palette()
    val mine = m.optString("from") == account.username
    val reactions = reactionsOf(m)
    Column(modifier, horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        content()
        if (reactions.isNotEmpty()) Row(Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            reactions.entries.groupBy({ it.value }, { it.key }).forEach { (emoji, who) ->
                val own = account.username in who
                BasicText(if (who.size > 1) "$emoji ${who.size}" else emoji,
                    Modifier.clip(RoundedCornerShape(12.dp)).background(if (own) colors.blue.copy(alpha = .25f) else colors.fill)
                        .padding(horizontal = 7.dp, vertical = 2.dp)
                        .semantics { contentDescription = "$emoji von " + who.joinToString { account.display(it) } },
                    style(13f, 400, colors.label))
            }
        }
    }
}

/** Reaktionen einer Nachricht: Benutzer → Emoji. */
internal fun reactionsOf(m: JSONObject): Map<String, String> =
    m.optJSONObject("reaktionen")?.let { r -> r.keys().asSequence().associateWith { r.optString(it) }.filterValues { it.isNotEmpty() } }.orEmpty()

/** Zustellstand unter meinen Blasen; „fehler“ bietet das erneute Senden an. */
@Composable
fun TickLine(tick: Pair<String, Long>, at: Long, retry: () -> Unit) {
    val colors = palette()
    val (status, time) = tick
    val clock = if (time > 0) " " + whenShort(time) else ""
    val failed = status == "fehler"
    val label = when (status) {
        "fehler" -> "Nicht gesendet – tippen zum Wiederholen"
        "geplant" -> "Geplant für " + SimpleDateFormat("dd.MM., HH:mm", Locale.GERMANY).format(Date((if (time > 0) time else at) * 1000))
        "laedt" -> "Wird gesendet …"
        "gesendet" -> "Gesendet$clock"
        "zugestellt" -> "Zugestellt$clock"
        "gelesen" -> "Gelesen$clock"
        else -> status.replaceFirstChar { it.uppercase() }
    }
    BasicText(label, Modifier.fillMaxWidth().clickable(enabled = failed, role = Role.Button, onClick = retry)
        .padding(horizontal = 12.dp, vertical = 1.dp),
        style(11f, if (failed) 600 else 400, if (failed) colors.red else colors.secondary)
            .copy(textAlign = androidx.compose.ui.text.style.TextAlign.End))
}

/**
 * Alben und zusammenhängende Läufe: aufeinanderfolgende Nachrichten desselben Absenders mit
 * derselben Album-Kennung. Der neueste des Laufs zeichnet alle, die übrigen bleiben leer.
 */
fun albumRuns(list: List<JSONObject>): AlbumRuns {
    fun key(m: JSONObject): String? = m.optJSONObject("album")?.optString("id")?.ifEmpty { null }
    val leaders = HashMap<String, List<JSONObject>>()
    val hidden = HashSet<String>()
    var i = 0
    while (i < list.size) {
        val k = key(list[i])
        var j = i + 1
        while (k != null && j < list.size && key(list[j]) == k && list[j].optString("from") == list[i].optString("from")) j++
        if (j - i > 1) {
            val run = list.subList(i, j).toList()
            leaders[run.last().optString("mid")] = run
            run.dropLast(1).forEach { hidden += it.optString("mid") }
        }
        i = j
    }
    return AlbumRuns(leaders, hidden)
}
