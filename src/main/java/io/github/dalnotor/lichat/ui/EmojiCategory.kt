package io.github.dalnotor.lichat.ui

/** Eine Emoji-Kategorie: Name, Symbol und ihre Emojis als Paare. */
class EmojiCategory(val name: String, val symbol: String, val emojis: List<Pair<String, String>>)
