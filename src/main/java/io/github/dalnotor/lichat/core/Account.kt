package io.github.dalnotor.lichat.core

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.UnknownHostException
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLException

import org.json.JSONObject

// ── Grenzen & Zeiten ──────────────────────────────────────────────
const val ALBUM_MAX = 10
const val ATTACHMENT_MAX = 104857536
const val EDIT_MAX = 5
const val EDIT_WINDOW_S = 900L
private const val LATE_S = 60L
private const val MLS: Byte = 77
const val NO_HOST = "Server nicht gefunden. Besteht eine Internetverbindung?"
const val NO_TLS = "Keine sichere Verbindung zum Server möglich."
const val NO_WAY = "Keine Verbindung zum Server. LiChat versucht es gleich wieder."
const val ONCE_DAYS = 14
const val OUTBOX = "ausgang-"
const val PICTURE_MAX = 153600
const val RESEND_S = 86400L
const val SUPPLY = 20
private const val TIMEOUT_S = 20
const val TYPING_EVERY_MS = 3000L
const val TYPING_FRESH_MS = 6000L
private const val TYPING_LATE_S = 30
const val UNREADABLE = "Eine Nachricht konnte nicht entschlüsselt werden."
const val UNSEND_WINDOW_S = 120L
const val WAVE_MAX = 100
private const val WELCOME: Byte = 87

val UNREACHABLE: Set<String> = setOf(NO_HOST, NO_TLS, NO_WAY)

// ── Kennungen der verschlüsselten Dateien ─────────────────────────
private val CHATS_MAGIC = "LICHATC1".toByteArray()
private val PROFILE_MAGIC = "LICHATP1".toByteArray()
private val TOKEN_MAGIC = "LICHATT1".toByteArray()
private val ATTACHMENT_MAGIC = "LICHATA1".toByteArray()
private val HISTORY_MAGIC = "LICHATV1".toByteArray()
private val DRAFT_MAGIC = "LICHATE1".toByteArray()

val KINDS: Set<String> = setOf("bild", "video", "sprache", "datei")
val MENTION = Regex("(?<![\\w.])@([a-z0-9]+(?:\\.[a-z0-9]+)*)")
val EVERYONE: Set<String> = setOf("alle", "all")
val EFFECTS: LinkedHashMap<String, String> = linkedMapOf(
    "knall" to "Knall", "laut" to "Laut",
    "sanft" to "Sanft", "tinte" to "Unsichtbare Tinte",
    "konfetti" to "Konfetti", "ballons" to "Ballons", "liebe" to "Liebe",
    "feuerwerk" to "Feuerwerk", "gross" to "Groß", "klein" to "Klein",
    "schuetteln" to "Schütteln", "nicken" to "Nicken",
    "zittern" to "Zittern",
)
val SCREEN_EFFECTS: Set<String> = setOf("konfetti", "ballons", "liebe", "feuerwerk")
val TEXT_EFFECTS: Set<String> = setOf("gross", "klein", "schuetteln", "nicken", "zittern")
val FLAGS: List<String> = listOf("lautlos", "weitergeleitet", "schutz")

// Übersetzt Transportfehler in eine Meldung für den Nutzer
fun unreachable(e: IOException): LiChatException = LiChatException(
    when (e) {
        is UnknownHostException -> NO_HOST
        is SSLException -> NO_TLS
        else -> NO_WAY
    },
    detail = e.toString(),
)

// ── Kodierungen ───────────────────────────────────────────────────
fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

// ── Benutzername aus Vor- und Nachname ────────────────────────────
fun suggestUsername(first: String, last: String = ""): String {
    var s = "$first $last".trim().lowercase()
    for ((from, to) in listOf("ä" to "ae", "ö" to "oe", "ü" to "ue", "ß" to "ss")) {
        s = s.replace(from, to)
    }
    val ascii = Normalizer.normalize(s, Normalizer.Form.NFKD).replace(Regex("[^\\p{ASCII}]"), "")
    val dotted = Regex("[^a-z0-9.]+").replace(ascii, ".").trim(*charArrayOf('.'))
    return Regex("\\.{2,}").replace(dotted, ".").take(32)
}

// ── Emoji-Erkennung ───────────────────────────────────────────────
private fun pictographic(cp: Int): Boolean =
    cp >= 0x1F000 ||
        cp in setOf(0xA9, 0xAE, 0x3030, 0x303D, 0x3297, 0x3299, 0x2139) ||
        (cp in 0x2000 until 0x2C00 && !Character.isLetterOrDigit(cp) &&
            !Character.isWhitespace(cp) && !Character.isSpaceChar(cp))

// Anzahl der Emojis, wenn der Text nur aus Emojis (und Leerraum) besteht, sonst 0
fun emojiOnly(text: String): Int {
    fun joins(c: Int) = c == 0xFE0F || c == 0xFE0E || c == 0x20E3 ||
        c in 0x1F3FB until 0x1F400 || c in 0xE0020 until 0xE0080

    fun regional(c: Int) = c in 0x1F1E6 until 0x1F200

    val cps = text.codePoints().toArray()
    var i = 0
    var count = 0
    while (i < cps.size) {
        val c = cps[i]
        if (Character.isWhitespace(c)) {
            i++
            continue
        }
        // Tastenkappen wie 1️⃣ beginnen mit einer Ziffer, # oder *
        val keycap = (c in 48..57 || c == 35 || c == 42) && i + 1 < cps.size &&
            (cps[i + 1] == 0xFE0F || cps[i + 1] == 0x20E3)
        if (!keycap && !pictographic(c)) return 0
        if (regional(c)) {
            // Flaggen bestehen aus zwei Regionalbuchstaben
            if (i + 1 >= cps.size || !regional(cps[i + 1])) return 0
            i += 2
        } else {
            i += 1
        }
        while (i < cps.size) {
            if (joins(cps[i])) {
                i++
            } else if (cps[i] == 0x200D && i + 1 < cps.size && pictographic(cps[i + 1])) {
                i += 2
            } else {
                break
            }
        }
        count++
    }
    return count
}

fun isSingleEmoji(text: String): Boolean {
    fun joins(c: Int) = c == 0xFE0F || c == 0xFE0E || c == 0x20E3 ||
        c in 0x1F3FB until 0x1F400 || c in 0xE0020 until 0xE0080

    fun regional(c: Int) = c in 0x1F1E6 until 0x1F200

    val cps = text.codePoints().toArray()
    if (cps.isEmpty() || text.length > 16) return false
    val first = cps[0]
    val keycap = (first in 48..57 || first == 35 || first == 42) && cps.size > 1 &&
        (cps[1] == 0xFE0F || cps[1] == 0x20E3)
    if (!keycap && !pictographic(first)) return false
    var i = if (regional(first)) {
        if (cps.size < 2 || !regional(cps[1])) return false
        2
    } else {
        1
    }
    while (i < cps.size) {
        i += if (joins(cps[i])) {
            1
        } else if (cps[i] == 0x200D && i + 1 < cps.size && pictographic(cps[i + 1])) {
            2
        } else {
            return false
        }
    }
    return true
}

// ── Vorschau einer Nachricht ──────────────────────────────────────
fun describe(message: JSONObject): String {
    if (message.optBoolean("zurueckgerufen")) return "Nachricht widerrufen"
    if (message.optString("effekt") == "tinte" && message.optJSONObject("anhang") == null) {
        return "Nachricht mit unsichtbarer Tinte"
    }
    val attachment = message.optJSONObject("anhang") ?: return previewText(message.optString("text"))
    if (attachment.optBoolean("einmal")) return "Foto · Einmal-Ansicht"
    val label = when (attachment.optString("art")) {
        "video" -> "Video"
        "bild" -> "Foto"
        "sprache" -> "Sprachnachricht"
        else -> "Datei: " + attachment.optString("name")
    }
    val text = message.optString("text").takeUnless { it.isBlank() }
    return text?.let { "$label: ${previewText(it)}" } ?: label
}

// ── Server-Adresse prüfen ─────────────────────────────────────────
fun checkServer(url: String): String {
    val uri = URI(url.trim())
    val local = uri.host in setOf("127.0.0.1", "localhost", "::1")
    if (uri.scheme != "https" && (uri.scheme != "http" || !local)) {
        throw LiChatException("Server nur über https (http nur auf diesem Gerät)")
    }
    return url.trim().trimEnd(*charArrayOf('/'))
}

// ── Dateien & Verschlüsselung ─────────────────────────────────────
// Schreibt über eine temporäre Datei, nur für die App lesbar
private fun writePrivate(file: File, data: ByteArray) {
    val tmp = File(file.parentFile, file.name + ".tmp")
    FileOutputStream(tmp).use { stream ->
        stream.write(data)
        stream.fd.sync()
    }
    tmp.setReadable(false, false)
    tmp.setReadable(true, true)
    tmp.setWritable(false, false)
    tmp.setWritable(true, true)
    if (!tmp.renameTo(file)) throw LiChatException(file.name + " nicht gespeichert")
}

// Ergebnis: Kennung + 12-Byte-Nonce + AES-GCM-Chiffrat
private fun seal(key: ByteArray, magic: ByteArray, plain: ByteArray): ByteArray {
    val nonce = ByteArray(12)
    SecureRandom().nextBytes(nonce)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    cipher.updateAAD(magic)
    val head = magic + nonce
    return head + cipher.doFinal(plain)
}

private fun unseal(key: ByteArray, magic: ByteArray, sealed: ByteArray): ByteArray {
    if (sealed.size < magic.size + 28 || !sealed.copyOfRange(0, magic.size).contentEquals(magic)) {
        throw LiChatException("Daten beschädigt")
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, magic.size, 12))
    cipher.updateAAD(magic)
    return cipher.doFinal(sealed, magic.size + 12, sealed.size - magic.size - 12)
}
