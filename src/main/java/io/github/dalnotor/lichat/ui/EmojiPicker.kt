package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// "😀 Name|😃 Name|…" → Paare aus Emoji und Name.
private fun emojis(list: String) = list.split('|').map { it.substringBefore(' ') to it.substringAfter(' ') }

/** Die Emoji-Auswahl, nach Kategorien. */
val EMOJI_CATEGORIES = listOf(
    EmojiCategory("Smileys", "😀", emojis("😀 Grinsen|😃 Lachen|😄 Strahlen|😁 Breites Grinsen|😆 Lachen mit zugekniffenen Augen|" +
        "😅 Verlegenes Lachen|😂 Tränen lachen|🙂 Lächeln|😉 Zwinkern|😊 Freude|😇 Heiligenschein|😍 Verliebt|😘 Kuss|" +
        "😋 Lecker|😜 Zunge|🤔 Nachdenken|🤨 Skeptisch|😐 Neutral|😴 Schlafen|😎 Sonnenbrille|😮 Staunen|😢 Weinen|" +
        "😭 Heulen|😡 Wut|😱 Schreck|🥳 Party|🤯 Umgehauen|🥺 Bitte")),
    EmojiCategory("Gesten", "👍", emojis("👍 Daumen hoch|👎 Daumen runter|👏 Klatschen|🙌 Hände hoch|🙏 Danke|👋 Winken|" +
        "🤝 Handschlag|✌️ Victory|🤞 Daumen drücken|👌 OK|💪 Stark|👀 Augen|🤷 Schulterzucken|🤦 Facepalm|🙈 Nichts sehen")),
    EmojiCategory("Herzen", "❤️", emojis("❤️ Herz|🧡 Oranges Herz|💛 Gelbes Herz|💚 Grünes Herz|💙 Blaues Herz|" +
        "💜 Lila Herz|🖤 Schwarzes Herz|💔 Gebrochenes Herz|💕 Zwei Herzen|💖 Funkelndes Herz|✨ Funkeln|🔥 Feuer|⭐ Stern|💯 Hundert")),
    EmojiCategory("Natur", "🐶", emojis("🐶 Hund|🐱 Katze|🐭 Maus|🐰 Hase|🦊 Fuchs|🐻 Bär|🐼 Panda|🐸 Frosch|🐝 Biene|" +
        "🦋 Schmetterling|🌸 Blüte|🌻 Sonnenblume|🌲 Tanne|🌈 Regenbogen|☀️ Sonne|🌧️ Regen|❄️ Schnee")),
    EmojiCategory("Essen", "🍕", emojis("🍎 Apfel|🍌 Banane|🍓 Erdbeere|🍉 Melone|🥨 Brezel|🍕 Pizza|🍔 Burger|🍟 Pommes|" +
        "🍝 Nudeln|🍰 Kuchen|🍫 Schokolade|🍦 Eis|☕ Kaffee|🍺 Bier|🍷 Wein|🥂 Anstoßen")),
    EmojiCategory("Dinge", "🎉", emojis("🎉 Konfetti|🎁 Geschenk|🎂 Geburtstagskuchen|🎈 Ballon|⚽ Fußball|🚗 Auto|🚲 Fahrrad|" +
        "✈️ Flugzeug|🏠 Haus|📱 Handy|💻 Laptop|📷 Kamera|📚 Bücher|⏰ Wecker|💡 Glühbirne|✅ Erledigt|❌ Kreuz|❓ Frage")),
)

/** Emoji-Auswahl: Reiter je Kategorie, vorn die zuletzt benutzten. */
@Composable
fun EmojiPicker(onPick: (String) -> Unit, modifier: Modifier) {
    val colors = palette()
    val context = LocalContext.current
    val recent = remember { RecentEmojis.get(context) }
    val categories = remember(recent) {
        (if (recent.isEmpty()) emptyList() else listOf(EmojiCategory("Zuletzt", "🕘", recent.map { it to it }))) + EMOJI_CATEGORIES
    }
    var shown by remember { mutableStateOf(0) }
    Column(modifier.clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)).background(colors.cell)) {
        Row(Modifier.fillMaxWidth().padding(6.dp)) {
            categories.forEachIndexed { i, c ->
                Box(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(if (i == shown) colors.fill else colors.cell)
                    .clickable(role = Role.Tab) { shown = i }.padding(vertical = 6.dp)
                    .semantics { contentDescription = c.name; selected = i == shown }, Alignment.Center) {
                    BasicText(c.symbol, style = style(20f))
                }
            }
        }
        LazyVerticalGrid(GridCells.Adaptive(44.dp), Modifier.fillMaxWidth().weight(1f)) {
            items(categories[shown.coerceAtMost(categories.lastIndex)].emojis) { (emoji, name) ->
                Box(Modifier.size(44.dp).clickable(role = Role.Button) { RecentEmojis.add(context, emoji); onPick(emoji) }
                    .semantics { contentDescription = name }, Alignment.Center) {
                    BasicText(emoji, style = style(26f))
                }
            }
        }
    }
}
