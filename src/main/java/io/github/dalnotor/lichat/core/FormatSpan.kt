package io.github.dalnotor.lichat.core

/** Ein Format-Bereich im Lesetext von [formatted]: UTF-16-Offsets [start, end), Art und bei Links das Ziel. */
data class FormatSpan(val start: Int, val end: Int, val kind: String, val target: String?)

/** Nackte http(s)-Links; Satzzeichen am Ende gehören nicht dazu. */
private val LINK = Regex("https?://[^\\s<>]*[^\\s<>.,;:!?'\")\\]]")

fun findLinks(text: String): Sequence<MatchResult> = LINK.findAll(text)
