/*
 * Turns chat markup into plain text plus typed spans, and builds a one-line preview from that
 * result. formatted makes one Ch per code point and runs its passes in a fixed order: code, bare
 * and titled links, emphasis pairs, then quote and bullet lines, and finally it merges marked runs
 * into spans. Delimiters are removed by rebuilding or editing the list, while marks are added to
 * the shared Ch instances, so the marks survive each rebuild. Code and raw marks set early stop
 * later passes from pairing signs inside them.
 */
package io.github.dalnotor.lichat.core

/**
 * Plaintext-Vorschau: der sichtbare Lesetext ohne Format-Zeichen — `**fett**`
 * wird zu `fett`. Ein `||…||`-Spoiler wird durch `•••` ersetzt; Leerraum wird
 * zu einzelnen Leerzeichen zusammengefasst.
 */
fun previewText(text: String): String {
    // Span offsets are String char offsets into plain, so they can be passed straight to
    // substring.
    val (plain, spans) = formatted(text)
    var out = plain
    // Spoilers are replaced from last to first, so each replacement leaves the offsets of earlier
    // spans unchanged: with spans 2..5 and 10..12, replacing 10..12 first keeps 2..5 valid.
    for (span in spans.filter { it.kind == "spoiler" }.sortedByDescending { it.start }) {
        out = out.substring(0, span.start) + "•••" + out.substring(span.end)
    }
    return out.trim().split(Regex("\\s+")).joinToString(" ")
}

/** lichat-Format als Plaintext + Spans (Markdown-ähnliche Teilmenge). */
fun formatted(text: String): Pair<String, List<FormatSpan>> {
    // From here on, list indices count code points, not UTF-16 chars.
    var chars = text.codePoints().toArray()
        .map { Ch(it) }
        .toMutableList()

    fun joined(list: List<Ch>) = buildString { for (c in list) appendCodePoint(c.cp) }
    // Converts a regex char offset into a list index: in "😀`x`" the first backtick is at char 2
    // but at code point 1.
    fun cpIndex(s: String, i: Int) = s.codePointCount(0, i)

    // Rebuilds the list without the delimiters of each match and keeps only group 1, marked as
    // code; the kept Ch are the same instances.
    fun markCode(list: List<Ch>, regex: Regex): MutableList<Ch> {
        val s = joined(list)
        val out = mutableListOf<Ch>()
        var cursor = 0
        regex.findAll(s).forEach { m ->
            val start = cpIndex(s, m.range.first)
            val end = cpIndex(s, m.range.last + 1)
            // Matches that touch text already marked as code are skipped, so the inline pass
            // cannot strip backticks inside a block's content.
            if ((start until end).any { list[it].kinds.contains("code") }) return@forEach
            val content = m.groups[1]!!.range
            out.addAll(list.subList(cursor, start))
            for (i in cpIndex(s, content.first) until cpIndex(s, content.last + 1)) {
                list[i].kinds.add("code")
                out.add(list[i])
            }
            cursor = end
        }
        out.addAll(list.subList(cursor, list.size))
        return out
    }

    // 1. Code-Blöcke und Inline-Code: Backticks raus, Inhalt als „code“
    chars = markCode(chars, BLOCK)
    chars = markCode(chars, INLINE)

    // 1b. Nackte Links als „roh“ markieren, damit Zeichen in URLs kein Paar bilden;
    //     Titel-Links [Titel](url) vor der Emphasis auf ihren Titel kürzen.
    val rawLinks = joined(chars)
    // Each char of every match from findLinks gets the raw mark and the whole match as its target.
    for (m in findLinks(rawLinks)) {
        for (i in cpIndex(rawLinks, m.range.first) until cpIndex(rawLinks, m.range.last + 1)) {
            chars[i].kinds.add("roh")
            chars[i].target = m.value
        }
    }
    // Replaces each titled link with its title; the title chars point to the URL from group 2, and
    // the brackets and URL are dropped.
    run {
        val s = joined(chars)
        val out = mutableListOf<Ch>()
        var cursor = 0
        for (m in TITLED.findAll(s)) {
            val start = cpIndex(s, m.range.first)
            val end = cpIndex(s, m.range.last + 1)
            if ((start until end).any { chars[it].kinds.contains("code") }) continue
            val content = m.groups[1]!!.range
            out.addAll(chars.subList(cursor, start))
            for (i in cpIndex(s, content.first) until cpIndex(s, content.last + 1)) {
                // Dropping the raw mark lets emphasis inside a title still pair.
                chars[i].kinds.remove("roh")
                chars[i].target = m.groupValues[2]
                out.add(chars[i])
            }
            cursor = end
        }
        out.addAll(chars.subList(cursor, chars.size))
        chars = out
    }

    // True only if every sign char is there and none of them is marked as code or raw.
    fun signAt(list: List<Ch>, i: Int, sign: String): Boolean =
        sign.indices.all { k -> val c = list.getOrNull(i + k); c != null && c.cp == sign[k].code && !c.kinds.contains("code") && !c.kinds.contains("roh") }

    // A position outside the list counts as free, so signs at the very start or end of the text
    // can open or close a pair.
    fun free(cp: Int?) = cp == null || !Character.isLetterOrDigit(cp)
    fun space(cp: Int?) = cp != null && Character.isWhitespace(cp)
    val cpAt: (List<Ch>, Int) -> Int? = { list, i -> list.getOrNull(i)?.cp }

    // 2. Emphasis-Paare (Doppelzeichen vor einfachen)
    for ((sign, kind) in PAIRS) {
        val len = sign.length
        val first = sign[0].code
        var i = 0
        while (i < chars.size) {
            val afterOpen = i + len
            val c0 = cpAt(chars, afterOpen)
            // An opener needs a non-alphanumeric char before it that is not the same sign, and a
            // non-space char after it that is not the sign either, so "a**b**" and "x_y_z" stay
            // plain.
            if (signAt(chars, i, sign) && free(cpAt(chars, i - 1)) && cpAt(chars, i - 1) != first && c0 != null && !space(c0) && c0 != first) {
                var j = afterOpen
                var close: Int? = null
                // The search stops at a newline (10), so pairs never span lines.
                while (j < chars.size && chars[j].cp != 10) {
                    if (signAt(chars, j, sign) && !space(cpAt(chars, j - 1)) && free(cpAt(chars, j + len)) && cpAt(chars, j + len) != first) {
                        close = j
                        break
                    }
                    j++
                }
                val c = close
                if (c != null) {
                    for (k in afterOpen until c) chars[k].kinds.add(kind)
                    // The closer is removed first because removing the opener first would shift c;
                    // afterwards c - len is the end of the content: "**ab**" with i=0, c=4 becomes
                    // "ab" with i=2.
                    repeat(len) { chars.removeAt(c) }
                    repeat(len) { chars.removeAt(i) }
                    i = c - len
                    continue
                }
            }
            i++
        }
    }

    // 3. Zitat + Aufzählung zeilenweise
    run {
        val out = mutableListOf<Ch>()
        var i = 0
        var atLineStart = true
        while (i < chars.size) {
            val cp = chars[i].cp
            // Quote and bullet markers count only at a line start and only outside code.
            if (atLineStart && !chars[i].kinds.contains("code")) {
                val head = buildString { for (c in chars.subList(i, minOf(i + 2, chars.size))) appendCodePoint(c.cp) }
                // "> " itself is dropped because i skips it without adding it to out; the rest of
                // the line is marked as a quote.
                if (head == "> ") {
                    var j = i + 2
                    while (j < chars.size && chars[j].cp != 10) {
                        chars[j].kinds.add("zitat")
                        j++
                    }
                    i += 2
                    atLineStart = false
                    continue
                }
                if (head == "* " || head == "- " || head == "• ") {
                    // Fresh Ch carry no marks, so the bullet and space never join a span.
                    out.add(Ch(8226))
                    out.add(Ch(32))
                    i += 2
                    atLineStart = false
                    continue
                }
            }
            out.add(chars[i])
            atLineStart = cp == 10
            i++
        }
        chars = out
    }

    // 4. Text + Spans (benachbarte Zeichen gleicher Art verschmolzen; Links nach gleichem Ziel)
    val plain = joined(chars)
    // Prefix sums of UTF-16 lengths, so cpStarts[k] is the String offset of chars[k]: for "😀a" the
    // array is [0,2,3].
    val cpStarts = IntArray(chars.size + 1)
    for (k in chars.indices) cpStarts[k + 1] = cpStarts[k] + Character.charCount(chars[k].cp)

    val spans = mutableListOf<FormatSpan>()
    // Each kind is scanned on its own, so spans of different kinds may overlap.
    for (kind in listOf("fett", "kursiv", "unter", "durch", "code", "spoiler", "zitat", "link")) {
        var p = 0
        while (p < chars.size) {
            // Links are grouped by equal target, not by kind, so adjacent chars sharing one URL
            // merge into a single span.
            val match = if (kind == "link") chars[p].target != null else chars[p].kinds.contains(kind)
            if (!match) {
                p++
                continue
            }
            val target = chars[p].target
            var q = p
            while (q < chars.size && (if (kind == "link") chars[q].target == target else chars[q].kinds.contains(kind))) q++
            spans.add(FormatSpan(cpStarts[p], cpStarts[q], kind, if (kind == "link") target else null))
            p = q
        }
    }
    // Sorting on all four fields gives a fixed order even for spans with the same range.
    return plain to spans.sortedWith(compareBy({ it.start }, { it.end }, { it.kind }, { it.target ?: "" }))
}

/** Titel-Link [Titel](url) mit http(s)- oder mailto-Ziel. */
private val TITLED = Regex("\\[([^\\[\\]\\n]+)]\\((https?://[^\\s()]+|mailto:[^\\s()]+)\\)")

/**
 * The lazy body closes at the first closing fence, and a newline right after the opening or before
 * the closing fence is left out of the content.
 */
private val BLOCK = Regex("```\\n?([\\s\\S]+?)\\n?```")

private val INLINE = Regex("`([^`\\n]+)`")

/**
 * Double signs come before single ones so "**x**" is not read as single-star pairs; a single "*"
 * also means bold.
 */
private val PAIRS = listOf("||" to "spoiler", "__" to "unter", "**" to "fett", "*" to "fett", "_" to "kursiv", "~" to "durch")
