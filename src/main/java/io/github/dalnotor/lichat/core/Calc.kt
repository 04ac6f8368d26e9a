package io.github.dalnotor.lichat.core

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs

/** Zahl deutsch formatiert: höchstens zehn Nachkommastellen, ohne Nullen am Ende, Komma als Dezimaltrenner. */
fun german(value: Double): String = BigDecimal(value)
    .setScale(10, RoundingMode.HALF_UP)
    .stripTrailingZeros()
    .toPlainString()
    .let { if (it == "-0" || it.isEmpty()) "0" else it }
    .replace('.', ',')

/**
 * Ergebnis als Ersatztext, wenn der Text mit einer Rechnung und `=` endet — sonst
 * `null`. Verlangt mindestens eine echte Rechen-Operation; das Schnipsel beginnt
 * nicht mitten in einem Wort oder einer Zahl, und Telefonnummern zählen nicht.
 */
fun calcSuggestion(text: String): String? {
    // The snippet may not follow a letter, digit, dot or comma, so "x2+3 =" gives nothing while
    // "Summe 2+3 =" gives 5.
    val tail = TAIL.find(text) ?: return null
    val snippet = tail.groupValues[1]
    if (!OPERATOR.containsMatchIn(snippet)) return null
    // "0123-4567" matches PHONE and is dropped, while "12-3" is still calculated.
    if (PHONE.containsMatchIn(snippet)) return null
    val value = try {
        val parser = CalcParser(snippet)
        val result = parser.expression()
        // Nicht ausgewertete Reste: keine gültige Rechnung
        if (parser.peek() != null) return null
        result
    } catch (e: IllegalArgumentException) {
        return null
    } catch (e: IndexOutOfBoundsException) {
        return null
    }
    // NaN, infinity and magnitudes of 1e15 or more give no suggestion.
    if (value.isNaN() || value.isInfinite() || abs(value) >= LIMIT) return null
    return german(value)
}

/** Ab diesem Betrag kein Vorschlag. */
private const val LIMIT = 1e15

/**
 * Das Rechnen-Ende: Ziffer … `=` am (Abzug von Leerraum am) Textende. Klammern gehören nur zu den
 * Rechenzeichen, und die Wiederholung gibt nichts zurück, damit lange Klammerfolgen nicht hängen.
 */
private val TAIL = Regex("(?<![\\w.,])([-+(]*\\d[\\d,.]*(?:\\s*[-+*/×÷:^%()]+(?:\\s*[\\d,.]+)?)*+)\\s*=\\s*$")

/** Eine echte Rechen-Operation — Anlass genug, dass sich Rechnen lohnt. */
private val OPERATOR = Regex("\\d\\s*[-+*/×÷:^%]\\s*[\\d(]|\\d\\s*%")

/** Telefonnummern (0123-4567) sollen kein Anlass zum Rechnen sein. */
private val PHONE = Regex("\\d{4,}-\\d{4,}")

/** Zahlen und Rechenzeichen; alles andere bleibt beim Zerlegen übrig. */
internal val TOKEN = Regex("\\d+(?:[.,]\\d+)?|[-+*/×÷:^%()]")
