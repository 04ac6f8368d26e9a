/*
 * Tests plain helpers with no Android or server dependency. They cover message formatting into
 * text plus spans, username suggestion, mention matching, the calculator suggestion, hex
 * conversion, message descriptions and server URL checks. Each test feeds literal inputs and
 * compares exact outputs.
 */
package io.github.dalnotor.lichat.core

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CoreTest {
    @Test fun formattedKeepsLinksWholeAndMarksEmphasis() {
        val (plain, spans) = formatted("*fett* [Titel](https://b.org) https://a.org/_x_.")
        // Markers vanish from the plain text; the trailing full stop stays in the text but outside
        // the link.
        assertEquals("fett Titel https://a.org/_x_.", plain)
        val at = plain.indexOf("https")
        assertEquals(
            listOf(
                FormatSpan(0, 4, "fett", null),
                FormatSpan(5, 10, "link", "https://b.org"),
                FormatSpan(at, plain.length - 1, "link", "https://a.org/_x_"),
            ),
            spans,
        )
    }

    @Test fun suggestUsernameTransliteratesAndKeepsTypedNames() {
        // Letters are transliterated (ü to ue, é to e, ß to ss), other punctuation is dropped, and
        // first and last names are joined with a dot in lower case.
        assertEquals("max.mueller", suggestUsername("Max", "Müller"))
        assertEquals("jose.o.brien", suggestUsername(" José", "O'Brien! "))
        assertEquals("gross", suggestUsername("Groß"))
        // An input that already is a valid username comes back unchanged.
        for (typed in listOf("max.mueller", "anna2")) assertEquals(typed, suggestUsername(typed))
        // Runs of dots collapse to one, and a trailing dot is dropped.
        assertEquals("a.b", suggestUsername("a.. b."))
    }

    @Test fun mentionFindsNames() {
        val names = MENTION.findAll("@max.mueller. und @alle, mail an a@b.de").map { it.groupValues[1] }
        // The dot after a name is not part of it, and the @ inside an e-mail address is not a
        // mention.
        assertEquals(listOf("max.mueller", "alle"), names.toList())
    }

    @Test(timeout = 10_000) fun calcSuggestionTakesPercentOfTheSumAndGivesUpQuickly() {
        // Percent is taken of the sum before it: 200+10% is 200+20=220 and 200-(5+5)% is
        // 200-20=180. After a product, 2*10% is just 2×0.1, written with a decimal comma.
        assertEquals("220", calcSuggestion("200+10% ="))
        assertEquals("180", calcSuggestion("200-(5+5)% ="))
        assertEquals("0,2", calcSuggestion("2*10% ="))
        // Deep unbalanced parentheses yield null, and the test timeout checks that this happens
        // quickly.
        assertNull(calcSuggestion("1" + "(".repeat(2000) + "x"))
    }

    @Test fun hexRoundTrip() {
        val bytes = byteArrayOf(0, 10, -1, 127, -128)
        // Each byte becomes two lower-case digits, negatives as their unsigned value: -1 is ff and
        // -128 is 80.
        assertEquals("000aff7f80", bytes.hex())
        assertArrayEquals(bytes, bytes.hex().unhex())
    }

    @Test fun describeHidesInkAndNamesAttachments() {
        // The ink effect replaces the text with a fixed notice, so the text itself never shows.
        assertEquals("Nachricht mit unsichtbarer Tinte", describe(JSONObject().put("effekt", "tinte").put("text", "geheim")))
        fun with(kind: String, text: String = "") =
            describe(JSONObject().put("text", text).put("anhang", JSONObject().put("art", kind).put("name", "a.pdf")))
        // Emphasis markers are stripped from the caption.
        assertEquals("Foto: Urlaub", with("bild", "**Urlaub**"))
        assertEquals("Video", with("video"))
        assertEquals("Sprachnachricht", with("sprache"))
        assertEquals("Datei: a.pdf", with("datei"))
    }

    @Test fun checkServerWantsHttpsExceptOnThisDevice() {
        // Surrounding spaces and a trailing slash are removed.
        assertEquals("https://example.org", checkServer(" https://example.org/ "))
        assertEquals("http://localhost:8080", checkServer("http://localhost:8080"))
        assertEquals("http://127.0.0.1:8080", checkServer("http://127.0.0.1:8080/"))
        // Plain http is refused for any other host.
        assertThrows(LiChatException::class.java) { checkServer("http://example.org") }
    }
}
