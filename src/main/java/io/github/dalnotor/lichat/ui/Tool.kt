package io.github.dalnotor.lichat.ui

/**
 * Shape and emoji tools use a symbol as their title instead of a word.
 */
enum class Tool(val title: String) { Pen("Stift"), Marker("Marker"), Text("Text"),
    Rect("\u25A2"), Oval("\u25EF"), Arrow("\u2197"), Emoji("\uD83D\uDE00"), Crop("Zuschneiden") }
