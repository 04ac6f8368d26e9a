/*
 * Holds the app's limits and message vocabulary, text helpers (username suggestion, emoji
 * counting, previews, server-address checking), and sealed file storage, in which each file is
 * AES-GCM encrypted behind an 8-byte kind prefix. Account ties a Device core object, which holds
 * the encrypted conversations, to two JSON trees: state (chats, people, blocked users, the
 * own-devices conversation "selbst", outbox entries) and profile. Every user action changes these
 * trees under lock, persists them, and then encrypts through deliver, which holds sending so
 * encryption and posting stay in order. fetch long-polls the server and hands each packet to take
 * and payload, which update the trees and collect News. Scheduled and failed messages wait as
 * OUTBOX entries in state until sendDue, resendFailed or retry transmits them.
 */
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

import org.json.JSONArray
import org.json.JSONObject
import uniffi.lichat_core.CoreException
import uniffi.lichat_core.Device
import uniffi.lichat_core.Incoming
import uniffi.lichat_core.Started
import uniffi.lichat_core.conversationOf

// ── Grenzen & Zeiten ──────────────────────────────────────────────
const val ALBUM_MAX = 10
/**
 * Byte limit on the raw attachment, checked in sendAttachment before sealing.
 */
const val ATTACHMENT_MAX = 104857536
/**
 * Number of earlier versions a message may collect in "bearbeitet"; edited refuses a further edit
 * once the history holds this many.
 */
const val EDIT_MAX = 5
/**
 * Seconds after a message's "at" during which edited accepts changes; incoming edits are checked
 * against the receiver's clock.
 */
const val EDIT_WINDOW_S = 900L
private const val LATE_S = 60L
/**
 * Tag byte put in front of ordinary encrypted packets and commits; take treats every tag other
 * than WELCOME the same way.
 */
private const val MLS: Byte = 77
const val NO_HOST = "Server nicht gefunden. Besteht eine Internetverbindung?"
const val NO_TLS = "Keine sichere Verbindung zum Server möglich."
const val NO_WAY = "Keine Verbindung zum Server. LiChat versucht es gleich wieder."
/**
 * View-once attachments from others cannot be opened once their message is older than this many
 * days.
 */
const val ONCE_DAYS = 14
/**
 * Prefix of state keys "ausgang-<mid>"; each entry holds the cid plus either "faellig" (scheduled)
 * or "fehlgeschlagen" (failed), or only the cid for album items held back.
 */
const val OUTBOX = "ausgang-"
/**
 * Byte limit on a profile, group or contact picture after Pictures.prepare; small() throws above
 * it.
 */
const val PICTURE_MAX = 153600
/**
 * resendFailed only retries messages whose first failure lies at most this many seconds back.
 */
const val RESEND_S = 86400L
/**
 * Key packages uploaded at registration and linking; fetch tops the server's stock back up to this
 * count.
 */
const val SUPPLY = 20
/**
 * Added to the long-poll wait to form the HTTP timeout, so a server that waits the full time can
 * still answer.
 */
private const val TIMEOUT_S = 20
const val TYPING_EVERY_MS = 3000L
const val TYPING_FRESH_MS = 6000L
/**
 * Incoming typing packets whose server time is older than this many seconds are ignored.
 */
private const val TYPING_LATE_S = 30
const val UNREADABLE = "Eine Nachricht konnte nicht entschlüsselt werden."
/**
 * Seconds after "at" during which a message can still be unsent.
 */
const val UNSEND_WINDOW_S = 120L
/**
 * At most this many waveform samples are stored with a voice attachment; extra samples are
 * dropped.
 */
const val WAVE_MAX = 100
/**
 * Tag byte put in front of welcome packets; for an unknown conversation take tries to join it.
 */
private const val WELCOME: Byte = 87

/**
 * The three messages unreachable() can produce, so a caller can test an error message for being a
 * connection problem.
 */
val UNREACHABLE: Set<String> = setOf(NO_HOST, NO_TLS, NO_WAY)

// ── Kennungen der verschlüsselten Dateien ─────────────────────────
private val CHATS_MAGIC = "LICHATC1".toByteArray()
private val PROFILE_MAGIC = "LICHATP1".toByteArray()
private val TOKEN_MAGIC = "LICHATT1".toByteArray()
private val ATTACHMENT_MAGIC = "LICHATA1".toByteArray()
private val HISTORY_MAGIC = "LICHATV1".toByteArray()
private val DRAFT_MAGIC = "LICHATE1".toByteArray()

/**
 * Attachment kinds accepted by sendAttachment; describe labels any kind other than video, picture
 * and voice as a file.
 */
val KINDS: Set<String> = setOf("bild", "video", "sprache", "datei")
val MENTION = Regex("(?<![\\w.])@([a-z0-9]+(?:\\.[a-z0-9]+)*)")
/**
 * Mention names that count as addressing every member.
 */
val EVERYONE: Set<String> = setOf("alle", "all")
/**
 * Effect key to displayed label; the linked map keeps the listed order.
 */
val EFFECTS: LinkedHashMap<String, String> = linkedMapOf(
    "knall" to "Knall", "laut" to "Laut",
    "sanft" to "Sanft", "tinte" to "Unsichtbare Tinte",
    "konfetti" to "Konfetti", "ballons" to "Ballons", "liebe" to "Liebe",
    "feuerwerk" to "Feuerwerk", "gross" to "Groß", "klein" to "Klein",
    "schuetteln" to "Schütteln", "nicken" to "Nicken",
    "zittern" to "Zittern",
)
/**
 * Effect keys that play over the whole screen; TEXT_EFFECTS below are the ones that change the
 * text itself.
 */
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

/**
 * Throws IllegalArgumentException on text that is not valid Base64.
 */
fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)

/**
 * Two lowercase hex digits per byte; Java formats a negative Byte as unsigned, so -1 becomes "ff"
 * and 15 becomes "0f".
 */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/**
 * Inverse of hex(): "ff" parses to 255 and toByte() wraps it to -1; a non-hex character throws
 * NumberFormatException.
 */
fun String.unhex(): ByteArray = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

// ── Benutzername aus Vor- und Nachname ────────────────────────────
fun suggestUsername(first: String, last: String = ""): String {
    var s = "$first $last".trim().lowercase()
    // German letters are spelled out before NFKD, which would otherwise reduce "ä" to a bare "a".
    for ((from, to) in listOf("ä" to "ae", "ö" to "oe", "ü" to "ue", "ß" to "ss")) {
        s = s.replace(from, to)
    }
    // NFKD splits accented letters into base letter plus combining mark, and the marks and any
    // other non-ASCII are dropped, so "é" becomes "e".
    val ascii = Normalizer.normalize(s, Normalizer.Form.NFKD).replace(Regex("[^\\p{ASCII}]"), "")
    // Every run of characters other than a-z, 0-9 and dot becomes a single dot, and dots at either
    // end are removed.
    val dotted = Regex("[^a-z0-9.]+").replace(ascii, ".").trim('.')
    // Collapses double dots that arise when a kept dot meets a replaced run, e.g. "a. b" gives
    // "a..b" and then "a.b"; the result is cut to 32 characters.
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
    // Code points that extend the preceding emoji instead of starting a new one.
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
        // A single character that starts no emoji makes the whole text count as 0.
        if (!keycap && !pictographic(c)) return 0
        if (regional(c)) {
            // Flaggen bestehen aus zwei Regionalbuchstaben
            if (i + 1 >= cps.size || !regional(cps[i + 1])) return 0
            i += 2
        } else {
            i += 1
        }
        // Swallows modifiers and zero-width-joiner sequences; a joiner only counts when a
        // pictographic code point follows, and both are consumed, so a joined family emoji counts
        // once.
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

/**
 * Same cluster rules as emojiOnly, but exactly one cluster with nothing around it, whitespace
 * included: "👍🏽" is true, while "👍👍" and " 👍" are false.
 */
fun isSingleEmoji(text: String): Boolean {
    fun joins(c: Int) = c == 0xFE0F || c == 0xFE0E || c == 0x20E3 ||
        c in 0x1F3FB until 0x1F400 || c in 0xE0020 until 0xE0080

    fun regional(c: Int) = c in 0x1F1E6 until 0x1F200

    val cps = text.codePoints().toArray()
    // The length limit counts UTF-16 units, so long joined sequences above 16 units are rejected
    // even when they form one emoji.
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
            // Anything after the first cluster that is neither a modifier nor a joined pictograph
            // rejects the text.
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
    // View-once attachments get this label whatever their kind, and their caption is not shown.
    if (attachment.optBoolean("einmal")) return "Foto · Einmal-Ansicht"
    val label = when (attachment.optString("art")) {
        "video" -> "Video"
        "bild" -> "Foto"
        "sprache" -> "Sprachnachricht"
        else -> "Datei: " + attachment.optString("name")
    }
    // A blank caption leaves only the label, e.g. "Foto"; a caption "Urlaub" gives "Foto: " plus
    // previewText("Urlaub").
    val text = message.optString("text").takeUnless { it.isBlank() }
    return text?.let { "$label: ${previewText(it)}" } ?: label
}

// ── Server-Adresse prüfen ─────────────────────────────────────────
fun checkServer(url: String): String {
    val uri = URI(url.trim())
    val local = uri.host in setOf("127.0.0.1", "localhost", "::1")
    // Rejects everything except https anywhere, or http when the host is one of the listed
    // loopback names.
    if (uri.scheme != "https" && (uri.scheme != "http" || !local)) {
        throw LiChatException("Server nur über https (http nur auf diesem Gerät)")
    }
    return url.trim().trimEnd('/')
}

// ── Dateien & Verschlüsselung ─────────────────────────────────────
// Schreibt über eine temporäre Datei, nur für die App lesbar
private fun writePrivate(file: File, data: ByteArray) {
    val tmp = File(file.parentFile, file.name + ".tmp")
    FileOutputStream(tmp).use { stream ->
        stream.write(data)
        stream.fd.sync()
    }
    // First removes read and write for everyone, then grants both back to the owner only.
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
    return magic + nonce + cipher.doFinal(plain)
}

/**
 * Needs the prefix plus 12 nonce bytes plus a 16-byte tag, so with an 8-byte prefix anything under
 * 36 bytes counts as damaged.
 */
private fun unseal(key: ByteArray, magic: ByteArray, sealed: ByteArray): ByteArray {
    if (sealed.size < magic.size + 28 || !sealed.copyOfRange(0, magic.size).contentEquals(magic)) {
        throw LiChatException("Daten beschädigt")
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The nonce is read in place from the bytes right after the prefix.
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, magic.size, 12))
    cipher.updateAAD(magic)
    // Decrypts ciphertext and tag together; a wrong key or altered bytes make doFinal throw
    // AEADBadTagException, a GeneralSecurityException.
    return cipher.doFinal(sealed, magic.size + 12, sealed.size - magic.size - 12)
}

// ── Das Konto ─────────────────────────────────────────────────────
/**
 * Ein Konto auf diesem Gerät: der Kern (Device) hält die Gespräche, der Server trägt nur
 * verschlüsselte Pakete (MLS/WELCOME vorangestellt) und versiegelte Anhänge. Alles Gespeicherte
 * ist mit [key] versiegelt; account.json zeigt an, dass ein Konto besteht.
 */
class Account(private val folder: File, private val key: ByteArray) {
    private val info = JSONObject(File(folder, "account.json").readText())
    val username: String = info.getString("username")
    /**
     * optString gives "" when the field is absent; that is mapped to null.
     */
    val invitedBy: String? = info.optString("eingeladenVon").ifEmpty { null }
    /**
     * Server-assigned id of this device; used to drop its own key packages, to mark
     * OwnDevice.isThis and to match the "fuer" of an incoming full sync.
     */
    private val deviceId: String = info.getString("geraet")
    val server: Server
    private val device: Device
    /**
     * Holds "chats", "personen", "blockiert", "selbst" (cid of the own-devices conversation, or
     * empty) and the OUTBOX entries.
     */
    private val state: JSONObject
    /**
     * Holds first and last name, "bild" and the two switches for read receipts and typing.
     */
    private val profile: JSONObject

    /** Hält, wer chat()-Objekte liest, solange sie sich nicht ändern sollen. */
    val lock = Any()
    /**
     * Held across encrypt and post so packets leave in the order the core produced them; lock is
     * only held for the encryption step, so readers are not blocked while posting.
     */
    private val sending = Any()
    /**
     * Invoked after a transmit, during upload progress, after a fetch with news, and after a
     * contact picture changes.
     */
    var onChange: (() -> Unit)? = null
    /**
     * Message id to upload progress 0..1; while an entry exists, tick reports "laedt".
     */
    private val uploads = java.util.concurrent.ConcurrentHashMap<String, Float>()
    /**
     * Message ids whose running upload should stop; the predicate passed to server.raw polls it.
     */
    private val cancels: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /**
     * Milliseconds of the last typing packet sent, shared by all chats.
     */
    private var typedAt = 0L

    /**
     * A wrong key fails unseal's tag check with a GeneralSecurityException and becomes a user
     * message; other exceptions, such as a missing file, pass through unchanged.
     */
    init {
        try {
            val t = JSONObject(String(unseal(key, TOKEN_MAGIC, File(folder, "token.bin").readBytes())))
            server = Server(info.getString("server"), t.getString("token"))
            state = JSONObject(String(unseal(key, CHATS_MAGIC, File(folder, "chats.bin").readBytes())))
            profile = JSONObject(String(unseal(key, PROFILE_MAGIC, File(folder, "profil.bin").readBytes())))
            device = Device.load(File(folder, "geraet.bin").readBytes(), key)
        } catch (e: java.security.GeneralSecurityException) {
            throw LiChatException("Das Konto lässt sich mit diesem Schlüssel nicht öffnen", detail = e.toString())
        }
    }

    /**
     * self is true only for the entry whose id equals this device's id.
     */
    class OwnDevice(val id: String, val name: String, val since: Long, private val self: Boolean) {
        fun isThis() = self
    }

    /**
     * Photo draft kept per chat; setDraftPhotos and draftPhotos store it sealed.
     */
    class DraftPhoto(
        val bytes: ByteArray, val name: String, val mime: String,
        val once: Boolean, val secret: Boolean, val asFile: Boolean, val markedUp: Boolean,
    )

    companion object {
        private const val SCHEME = "lichat://"

        /** Die Felder einer Nachricht, die beim Senden mitgehen und beim Empfang übernommen werden. */
        private val CARRIED = arrayOf("mid", "at", "text", "antwort", "effekt", "lautlos", "anhang", "album", "weitergeleitet")

        /**
         * Registers with the server first, so a failed call writes no files; network errors become
         * the unreachable messages.
         */
        fun register(folder: File, server: String, invite: String, username: String, key: ByteArray, first: String, last: String): Account {
            val srv = Server(server)
            val device = Device(username.trim())
            val r = net { srv.call("POST", "/konto", newDevice(device, "Android").put("username", username.trim()).put("einladung", invite.trim())) }
            // Das Gespräch nur mit den eigenen Geräten trägt Einstellungen und den Abgleich.
            val self = runCatching { device.startConversation(emptyList()).conversation.hex() }.getOrDefault("")
            // First and last name go into the new profile.
            return create(folder, key, srv.url, username.trim(), r, device, self, JSONObject().put("vorname", first).put("nachname", last))
        }

        /** Öffnet eine Kopplung: (was linkState braucht, der anzuzeigende Code). */
        fun linkOpen(server: String): Pair<String, String> {
            val srv = Server(server)
            val r = net { srv.call("POST", "/koppeln") }
            return JSONObject().put("server", srv.url).put("geheim", r.getString("geheim")).toString() to r.getString("code")
        }

        /**
         * Reads the pairing with its secret; linkFinish treats a non-empty "username" as the sign
         * that the other device confirmed.
         */
        fun linkState(link: String, code: String): JSONObject {
            val pairing = JSONObject(link)
            return net { Server(pairing.getString("server")).call("GET", "/koppeln/$code?geheim=" + pairing.getString("geheim")) }
        }

        /**
         * Fails until the pairing is confirmed; this device starts without a "selbst" and learns
         * it when its welcome arrives, see take.
         */
        fun linkFinish(folder: File, link: String, code: String, name: String, key: ByteArray): Account {
            val pairing = JSONObject(link)
            val srv = Server(pairing.getString("server"))
            val user = linkState(link, code).optString("username").ifEmpty { throw LiChatException("Die Kopplung ist noch nicht bestätigt") }
            val device = Device(user)
            val r = net { srv.call("POST", "/koppeln/$code/fertig", newDevice(device, name).put("geheim", pairing.getString("geheim"))) }
            return create(folder, key, srv.url, user, r, device, "", JSONObject())
        }

        fun parseInviteUri(raw: String): Pair<String, String>? = uri(raw, "einladung")

        fun parseContactUri(raw: String): Pair<String, String>? = uri(raw, "kontakt")

        /**
         * Accepts only codes of the form XXXX-XXXX after trimming and uppercasing, so " ab12-cd34
         * " becomes "AB12-CD34".
         */
        fun parseLinkUri(raw: String): String? =
            raw.trim().uppercase().takeIf { Regex("[A-Z0-9]{4}-[A-Z0-9]{4}").matches(it) }

        private fun uri(raw: String, kind: String): Pair<String, String>? {
            val t = raw.trim()
            if (!t.startsWith("$SCHEME$kind?")) return null
            val q = t.substringAfter('?').split('&').associate {
                java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            return (q["server"] ?: "") to (q["code"] ?: return null)
        }

        /**
         * Inverse of uri(): both values are URL-encoded into the query.
         */
        private fun link(kind: String, server: String, code: String) =
            "$SCHEME$kind?server=" + java.net.URLEncoder.encode(server, "UTF-8") + "&code=" + java.net.URLEncoder.encode(code, "UTF-8")

        /**
         * Registration body: device name and identity key, SUPPLY one-time key packages and one
         * last-resort package.
         */
        private fun newDevice(device: Device, name: String) = JSONObject()
            .put("geraet", JSONObject().put("name", name).put("schluessel", b64(device.identityKey())))
            .put("pakete", JSONArray(device.keyPackages(SUPPLY.toUInt()).map(::b64)))
            .put("reserve", b64(device.lastResortKeyPackage()))

        /**
         * account.json is written last, so a failure in an earlier write leaves no file that marks
         * an account; the device is closed after saving and reloaded from geraet.bin by the
         * constructor.
         */
        private fun create(folder: File, key: ByteArray, url: String, user: String, r: JSONObject, device: Device, self: String, profile: JSONObject): Account {
            folder.mkdirs()
            writePrivate(File(folder, "token.bin"), seal(key, TOKEN_MAGIC, JSONObject().put("token", r.getString("token")).toString().toByteArray()))
            writePrivate(File(folder, "geraet.bin"), device.save(key))
            device.close()
            val state = JSONObject().put("chats", JSONObject()).put("personen", JSONObject()).put("blockiert", JSONObject()).put("selbst", self)
            writePrivate(File(folder, "chats.bin"), seal(key, CHATS_MAGIC, state.toString().toByteArray()))
            // Read receipts and typing start switched on.
            profile.put("lesebestaetigungen", true).put("tippen", true)
            writePrivate(File(folder, "profil.bin"), seal(key, PROFILE_MAGIC, profile.toString().toByteArray()))
            val info = JSONObject().put("username", user).put("server", url).put("geraet", r.getString("geraet"))
            // The inviter is stored only when the server names one.
            r.optString("eingeladenVon").takeIf { it.isNotEmpty() }?.let { info.put("eingeladenVon", it) }
            writePrivate(File(folder, "account.json"), info.toString().toByteArray())
            return Account(folder, key)
        }

        /**
         * Turns any IOException from the block into a LiChatException with one of the user
         * messages.
         */
        private fun <T> net(block: () -> T): T = try {
            block()
        } catch (e: IOException) {
            throw unreachable(e)
        }
    }

    // ── Hilfen ──
    private fun newId() = ByteArray(16).also { SecureRandom().nextBytes(it) }.hex()

    /**
     * Epoch seconds; all "at", "faellig" and "fehlgeschlagen" values use this unit.
     */
    private fun now() = System.currentTimeMillis() / 1000

    private fun chats() = state.getJSONObject("chats")

    private fun people() = state.getJSONObject("personen")

    /**
     * Also creates and stores an empty entry for an unknown user, so a read through person() adds
     * that user.
     */
    private fun person(user: String): JSONObject = people().optJSONObject(user) ?: JSONObject().also { people().put(user, it) }

    private fun JSONObject.keyList(): List<String> = keys().asSequence().toList()

    /**
     * A null array gives an empty list, so optional arrays can be walked without checks.
     */
    private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

    /**
     * Rewrites all three sealed files on each call, including the device, whose state changes with
     * every encrypt and receive; lock is reentrant, so callers already holding it may call this.
     */
    private fun persist() = synchronized(lock) {
        writePrivate(File(folder, "chats.bin"), seal(key, CHATS_MAGIC, state.toString().toByteArray()))
        writePrivate(File(folder, "profil.bin"), seal(key, PROFILE_MAGIC, profile.toString().toByteArray()))
        writePrivate(File(folder, "geraet.bin"), device.save(key))
    }

    /**
     * Empty when neither name is set; display() then falls back to the username.
     */
    private fun myName() = "${profile.optString("vorname")} ${profile.optString("nachname")}".trim()

    /** Schickt ein Paket an alle Geräte der Nutzer [to], das eigene ausgenommen. */
    private fun post(to: List<String>, tag: Byte, packet: ByteArray) {
        // The tag byte goes in front of the packet, and the result is Base64-encoded into "paket".
        net { server.call("POST", "/senden", JSONObject().put("an", JSONArray(to)).put("paket", b64(byteArrayOf(tag) + packet))) }
    }

    /** Verschlüsselt [payload] für das Gespräch und schickt es an jedes Gerät jedes Mitglieds. */
    private fun deliver(cid: String, payload: JSONObject) = synchronized(sending) {
        val (packet, to) = synchronized(lock) {
            payload.put("name", myName())
            val conv = cid.unhex()
            val packet = core { device.encrypt(conv, payload.toString().toByteArray()) }
            persist()
            packet to device.members(conv).distinct()
        }
        post(to, MLS, packet)
    }

    /** Fehler des Kerns werden zu einer Meldung für den Nutzer. */
    private fun <T> core(block: () -> T): T = try {
        block()
    } catch (e: CoreException) {
        throw LiChatException("In dieser Unterhaltung nicht möglich", detail = e.toString())
    }

    /**
     * Does nothing while no own-devices conversation is known.
     */
    private fun deliverSelf(payload: JSONObject) {
        val self = synchronized(lock) { state.optString("selbst") }
        if (self.isNotEmpty()) deliver(self, payload)
    }

    /** Das Welcome einer Aufnahme ist zugleich ihr Commit: es geht an bisherige wie neue Mitglieder. */
    private fun commit(to: List<String>, started: Started) = post(to.distinct(), WELCOME, started.welcome)

    /**
     * Throws instead of returning null; callers that may meet a missing chat use
     * chats().optJSONObject.
     */
    private fun chatOf(cid: String): JSONObject = chats().optJSONObject(cid) ?: throw LiChatException("Unterhaltung nicht gefunden")

    private fun message(cid: String, mid: String): JSONObject =
        findMessage(cid, mid) ?: throw LiChatException("Nachricht nicht gefunden")

    /**
     * New chats start with read receipts on, no unread messages and an empty member list.
     */
    private fun newChat(cid: String): JSONObject {
        val chat = JSONObject().put("messages", JSONArray()).put("title", "").put("ungelesen", 0)
            .put("quittungen", true).put("mitglieder", JSONArray())
        chats().put(cid, chat)
        return chat
    }

    /**
     * Does nothing for an unknown chat; if the core fails, the previous member list stays.
     */
    private fun refreshMembers(cid: String) {
        val chat = chats().optJSONObject(cid) ?: return
        runCatching { chat.put("mitglieder", JSONArray(device.members(cid.unhex()).distinct())) }
    }

    /**
     * Appends a local notice with a fresh id; it is not sent to anyone.
     */
    private fun system(chat: JSONObject, text: String) {
        chat.getJSONArray("messages").put(JSONObject().put("mid", newId()).put("at", now()).put("system", true).put("text", text))
    }

    /**
     * Drops packages of this device, so it is never added to a conversation it already belongs to.
     */
    private fun keyPackages(user: String, device: String? = null): List<ByteArray> {
        val r = net { server.call("GET", "/pakete/$user" + (device?.let { "?geraet=$it" } ?: "")) }
        return r.getJSONArray("pakete").objects().filter { it.getString("geraet") != deviceId }.map { unb64(it.getString("paket")) }
    }

    // ── Profil, Einstellungen, Personen ──
    val readReceipts: Boolean get() = synchronized(lock) { profile.optBoolean("lesebestaetigungen", true) }
    val typingIndicator: Boolean get() = synchronized(lock) { profile.optBoolean("tippen", true) }
    /**
     * Username to the time of blocking, in epoch seconds.
     */
    val blocked: JSONObject get() = state.getJSONObject("blockiert")

    /**
     * The broadcast "profil" packet carries no picture; receivers take the new name from the
     * "name" field that deliver stamps into every payload.
     */
    fun setName(first: String, last: String) {
        synchronized(lock) { profile.put("vorname", first.trim()).put("nachname", last.trim()); persist() }
        everywhere(JSONObject().put("t", "profil"))
    }

    fun setReadReceipts(on: Boolean) = setting("lesebestaetigungen", on)

    fun setTypingIndicator(on: Boolean) = setting("tippen", on)

    /**
     * Sent to my other devices too; there only "lesebestaetigungen" and "tippen" are taken over.
     */
    private fun setting(name: String, on: Boolean) {
        synchronized(lock) { profile.put(name, on); persist() }
        deliverSelf(JSONObject().put("t", "einstellungen").put(name, on))
    }

    /** Schickt [payload] in jedes Gespräch, an dem ich noch teilnehme. */
    private fun everywhere(payload: JSONObject) {
        val cids = synchronized(lock) { chats().keyList().filter { chatOf(it).optString("removed").isEmpty() && !chatOf(it).optBoolean("verlassen") } }
        for (cid in cids) runCatching { deliver(cid, JSONObject(payload.toString())) }
    }

    /**
     * Others are shown by the name last seen in their packets, falling back to the username.
     */
    fun display(user: String): String = synchronized(lock) {
        if (user == username) myName().ifEmpty { user } else people().optJSONObject(user)?.optString("name")?.ifEmpty { null } ?: user
    }

    /** Bild einer Person (das Kontaktbild vor ihrem eigenen) oder einer Gruppe. */
    fun picture(user: String): ByteArray? = synchronized(lock) {
        val b = chats().optJSONObject(user)?.optString("bild")?.ifEmpty { null }
            ?: if (user == username) profile.optString("bild") else people().optJSONObject(user)?.let { p -> p.optString("kontaktbild").ifEmpty { p.optString("bild") } }
        b?.ifEmpty { null }?.let(::unb64)
    }

    /**
     * null clears the picture, stored and sent as "".
     */
    fun setPicture(bytes: ByteArray?) {
        val small = bytes?.let(::small)
        synchronized(lock) { profile.put("bild", small?.let(::b64) ?: ""); persist() }
        everywhere(JSONObject().put("t", "profil").put("bild", small?.let(::b64) ?: ""))
    }

    fun setGroupPicture(cid: String, bytes: ByteArray?) {
        val small = bytes?.let(::small)
        synchronized(lock) { chatOf(cid).put("bild", small?.let(::b64) ?: ""); persist() }
        deliver(cid, JSONObject().put("t", "gruppenbild").put("bild", small?.let(::b64) ?: ""))
    }

    /**
     * Stays on this device; nothing is sent.
     */
    fun setContactPicture(user: String, bytes: ByteArray?) {
        val small = bytes?.let(::small)
        synchronized(lock) { person(user).put("kontaktbild", small?.let(::b64) ?: ""); persist() }
        onChange?.invoke()
    }

    private fun small(bytes: ByteArray): ByteArray =
        Pictures.prepare(bytes).also { if (it.size > PICTURE_MAX) throw LiChatException("Bild zu groß") }

    /**
     * Contacts plus members of every chat, without me and without blocked users, deduplicated and
     * sorted case-insensitively by displayed name.
     */
    fun knownPeople(): List<String> = synchronized(lock) {
        (people().keyList().filter { person(it).optBoolean("kontakt") } +
            chats().keyList().flatMap { chatOf(it).optJSONArray("mitglieder").strings() })
            .filter { it != username && !blocked.has(it) }.distinct().sortedBy { display(it).lowercase() }
    }

    fun addContact(user: String) {
        if (user == username) throw LiChatException("Das bist du selbst")
        synchronized(lock) { person(user).put("kontakt", true); persist() }
    }

    /**
     * Local only; payload drops every later packet from a blocked sender.
     */
    fun block(user: String, on: Boolean) = synchronized(lock) {
        if (on) blocked.put(user, now()) else blocked.remove(user)
        persist()
    }

    // ── Kontakte, Einladungen, Geräte ──
    fun contactLink(): String = link("kontakt", server.url, net { server.call("POST", "/kontaktcode") }.getString("code"))

    fun newPin(): String = net { server.call("POST", "/pin") }.getString("pin")

    /**
     * The server part of the link is ignored and the code is resolved on this account's own
     * server; the username found becomes a contact and is returned.
     */
    fun addContactLink(raw: String): String {
        val (_, code) = parseContactUri(raw) ?: throw LiChatException("Das ist kein LiChat-Kontakt.")
        return net { server.call("GET", "/kontaktcode/" + java.net.URLEncoder.encode(code, "UTF-8")) }.getString("username").also(::addContact)
    }

    /**
     * Non-digits are stripped, so "12 34" is sent as "1234".
     */
    fun redeemPin(pin: String): String =
        net { server.call("POST", "/pin/" + pin.filter(Char::isDigit)) }.getString("username").also(::addContact)

    /** (Link zum Teilen, Einladungscode). */
    fun newInvite(): Pair<String, String> {
        val code = net { server.call("POST", "/einladungen") }.getString("code")
        return link("einladung", server.url, code) to code
    }

    fun myDevices(): List<OwnDevice> = net { server.call("GET", "/geraete") }.getJSONArray("geraete").objects()
        .map { OwnDevice(it.getString("id"), it.optString("name"), it.optLong("seit"), it.getString("id") == deviceId) }

    /** Meldet ein anderes eigenes Gerät ab und nimmt es aus jedem Gespräch. */
    fun removeMyDevice(id: String) {
        if (id == deviceId) throw LiChatException("Dieses Gerät lässt sich hier nicht abmelden")
        val d = net { server.call("GET", "/geraete") }.getJSONArray("geraete").objects().firstOrNull { it.getString("id") == id }
            ?: throw LiChatException("Gerät nicht gefunden")
        val sig = unb64(d.getString("schluessel"))
        synchronized(sending) {
            val commits = synchronized(lock) {
                device.conversations().mapNotNull { conv ->
                    if (device.deviceKeys(conv, username).none { it.contentEquals(sig) }) return@mapNotNull null
                    // A conversation where removal fails is skipped instead of aborting the rest.
                    runCatching { device.removeDevice(conv, sig) to device.members(conv).distinct() }.getOrNull()
                }.also { persist() }
            }
            net { server.call("DELETE", "/geraete/$id") }
            for ((c, to) in commits) runCatching { post(to, MLS, c) }
        }
    }

    /**
     * Nimmt ein neues Gerät an: wartet, bis es da ist, bringt es in jedes Gespräch und gibt ihm die
     * Unterhaltungen (Abgleich im Gespräch der eigenen Geräte).
     */
    fun acceptLink(raw: String) {
        val code = parseLinkUri(raw) ?: raw.trim().uppercase()
        net { server.call("POST", "/koppeln/$code/annehmen") }
        val deadline = System.currentTimeMillis() + 600_000
        var id = ""
        while (id.isEmpty()) {
            if (System.currentTimeMillis() > deadline) throw LiChatException("Das neue Gerät hat sich nicht gemeldet")
            id = net { server.call("GET", "/koppeln/$code") }.optString("geraet")
            if (id.isEmpty()) Thread.sleep(1000)
        }
        synchronized(sending) {
            for (conv in synchronized(lock) { device.conversations() }) {
                // A conversation is skipped when the server has no package left for that device.
                val kp = keyPackages(username, id).firstOrNull() ?: continue
                val (started, to) = synchronized(lock) {
                    // The member list is read after adding, so the new device is among the
                    // receivers of the welcome.
                    runCatching { device.addMembers(conv, listOf(kp)) }.getOrNull().also { persist() } to device.members(conv).distinct()
                }
                if (started != null) commit(to, started)
                synchronized(lock) { refreshMembers(conv.hex()) }
            }
        }
        // Copies are taken via toString so the snapshot stays fixed while later changes and
        // deliver's name stamp happen.
        val sync = synchronized(lock) {
            JSONObject().put("t", "abgleich").put("fuer", id).put("chats", JSONObject(chats().toString()))
                .put("personen", JSONObject(people().toString())).put("blockiert", JSONObject(blocked.toString()))
                .put("profil", JSONObject(profile.toString()))
        }
        deliverSelf(sync)
    }

    // ── Gespräche ──
    fun chat(cid: String): JSONObject = synchronized(lock) { chats().optJSONObject(cid) ?: JSONObject().put("messages", JSONArray()) }

    /**
     * Members minus me and minus those who announced they left ("weg").
     */
    fun others(cid: String): List<String> = synchronized(lock) {
        val chat = chats().optJSONObject(cid) ?: return emptyList()
        val gone = chat.optJSONArray("weg").strings()
        chat.optJSONArray("mitglieder").strings().filter { it != username && it !in gone }
    }

    /**
     * Without a title, e.g. "Anna, Ben" built from the displayed names of the others.
     */
    fun title(cid: String): String = synchronized(lock) {
        chats().optJSONObject(cid)?.optString("title")?.ifEmpty { null } ?: others(cid).joinToString(", ") { display(it) }
    }

    /** Gespräche der Liste, angeheftete zuerst, dann nach der letzten Nachricht. */
    fun visibleChats(): List<String> = synchronized(lock) {
        // Pinned chats first; within each group the newest last message first.
        chats().keyList().filter { !chatOf(it).optBoolean("geloescht") }.sortedWith(
            compareByDescending<String> { chatOf(it).optBoolean("oben") }.thenByDescending { last(it) })
    }

    /** Gelöschte Gespräche, die neuesten zuerst. */
    fun deletedChats(): List<String> = synchronized(lock) {
        chats().keyList().filter { chatOf(it).optBoolean("geloescht") }.sortedByDescending { last(it) }
    }

    /**
     * Time of the last message in array order, 0 for an empty chat.
     */
    private fun last(cid: String): Long = chatOf(cid).getJSONArray("messages").let { a -> if (a.length() == 0) 0 else a.getJSONObject(a.length() - 1).optLong("at") }

    fun unread(cid: String): Int = synchronized(lock) { chats().optJSONObject(cid)?.optInt("ungelesen") ?: 0 }

    fun muted(cid: String): Boolean = synchronized(lock) { chats().optJSONObject(cid)?.optBoolean("stumm") ?: false }

    fun receiptsFor(cid: String): Boolean = synchronized(lock) { chats().optJSONObject(cid)?.optBoolean("quittungen", true) ?: true }

    /**
     * Throws for an unknown chat, then stores the flag and persists.
     */
    private fun flag(cid: String, name: String, on: Boolean) = synchronized(lock) { chatOf(cid).put(name, on); persist() }

    fun mute(cid: String, on: Boolean) = flag(cid, "stumm", on)

    fun pin(cid: String, on: Boolean) = flag(cid, "oben", on)

    fun setReceiptsFor(cid: String, on: Boolean) = flag(cid, "quittungen", on)

    /**
     * Only hides the chat; sending into it or receiving a text or welcome clears the flag again.
     */
    fun deleteChat(cid: String) = flag(cid, "geloescht", true)

    fun restore(cid: String) = flag(cid, "geloescht", false)

    /**
     * Removes the chat record and its photo draft; the core conversation itself is not touched
     * here.
     */
    fun purge(cid: String) = synchronized(lock) {
        chats().remove(cid)
        File(folder, "entwurf-$cid.bin").delete()
        persist()
    }

    /**
     * Keeps a higher count and sets at least 1; unread() re-enters lock, which is reentrant.
     */
    fun markUnread(cid: String) = synchronized(lock) { chatOf(cid).put("ungelesen", maxOf(1, unread(cid))); persist() }

    /** Setzt das Gespräch auf gelesen, auch auf meinen anderen Geräten, und schickt Lesebestätigungen, wo sie an sind. */
    fun markRead(cid: String) {
        // Only incoming, non-system messages not yet marked "quittiert" are collected, and each is
        // marked at once, so a second call sends nothing.
        val (read, receipts) = synchronized(lock) {
            val chat = chatOf(cid).put("ungelesen", 0)
            val open = chat.getJSONArray("messages").objects()
                .filter { it.optString("from") != username && !it.optBoolean("system") && !it.optBoolean("quittiert") }
            open.forEach { it.put("quittiert", true) }
            persist()
            // Receipts need both the global and the per-chat switch, and the chat must not have
            // removed me; the sync to my other devices is sent regardless.
            open.map { it.getString("mid") } to (readReceipts && receiptsFor(cid) && chat.optString("removed").isEmpty())
        }
        if (read.isEmpty()) return
        if (receipts) deliver(cid, JSONObject().put("t", "quittung").put("art", "gelesen").put("mids", JSONArray(read)))
        deliverSelf(JSONObject().put("t", "gelesen").put("cid", cid).put("mids", JSONArray(read)))
    }

    /**
     * Linear search; null when the chat or message is missing.
     */
    fun findMessage(cid: String, mid: String): JSONObject? = synchronized(lock) {
        chats().optJSONObject(cid)?.optJSONArray("messages").objects().firstOrNull { it.optString("mid") == mid }
    }

    /**
     * Reuses an existing one-to-one chat whose only other is this user, without a title, not a
     * group, not removed or left, and undeletes it; otherwise a new conversation is opened.
     */
    fun chatWith(user: String): String {
        if (user == username) throw LiChatException("Das bist du selbst")
        synchronized(lock) {
            chats().keyList().firstOrNull {
                val c = chatOf(it)
                others(it) == listOf(user) && c.optString("title").isEmpty() && c.optString("removed").isEmpty() && !c.optBoolean("verlassen") && !c.optBoolean("gruppe")
            }?.let { chatOf(it).put("geloescht", false); return it }
        }
        return open(listOf(user), false)
    }

    /** Legt ein Gruppengespräch mit [people] an. */
    fun start(people: List<String>): String = open(people.distinct().filter { it != username }, true)

    /**
     * Key packages for everyone, including my other devices, are fetched before any lock is taken;
     * the welcome also goes to my own username so my other devices join.
     */
    private fun open(people: List<String>, group: Boolean): String {
        if (people.isEmpty()) throw LiChatException("Niemand ausgewählt")
        val kps = (people + username).flatMap { keyPackages(it) }
        return synchronized(sending) {
            val (started, cid) = synchronized(lock) {
                val s = core { device.startConversation(kps) }
                val cid = s.conversation.hex()
                newChat(cid).put("gruppe", group)
                refreshMembers(cid)
                persist()
                s to cid
            }
            post(people + username, WELCOME, started.welcome)
            cid
        }.also { runCatching { deliver(it, JSONObject().put("t", "profil").put("gruppe", group).put("bild", synchronized(lock) { profile.optString("bild") })) } }
    }

    /**
     * Commit and welcome go to the members from before the add plus the new names, so old and new
     * members both get it; then a visible notice is sent.
     */
    fun add(cid: String, names: List<String>) {
        val kps = names.flatMap { keyPackages(it) }
        synchronized(sending) {
            val conv = cid.unhex()
            // Members are read before addMembers; a CoreException aborts before anything is
            // posted.
            val (started, to) = synchronized(lock) { core { device.members(conv).distinct().let { device.addMembers(conv, kps) to it } }.also { refreshMembers(cid); persist() } }
            commit(to + names, started)
        }
        deliver(cid, JSONObject().put("t", "system").put("text", display(username) + " hat " + names.joinToString(", ") { display(it) } + " hinzugefügt."))
    }

    /**
     * The commit goes to the members from before removal, so the removed users also learn of it
     * and see Incoming.Removed.
     */
    fun remove(cid: String, names: List<String>) {
        synchronized(sending) {
            val conv = cid.unhex()
            val (c, to) = synchronized(lock) { core { device.members(conv).distinct().let { device.removeMembers(conv, names) to it } }.also { refreshMembers(cid); persist() } }
            post(to, MLS, c)
        }
        deliver(cid, JSONObject().put("t", "system").put("text", display(username) + " hat " + names.joinToString(", ") { display(it) } + " entfernt."))
    }

    fun rename(cid: String, name: String) {
        synchronized(lock) { chatOf(cid).put("title", name.trim()); persist() }
        deliver(cid, JSONObject().put("t", "titel").put("titel", name.trim()))
    }

    /** Verlässt das Gespräch: die anderen sehen es, hier bleibt es ohne weitere Nachrichten stehen. */
    fun leave(cid: String) {
        deliver(cid, JSONObject().put("t", "verlassen"))
        synchronized(lock) { chatOf(cid).put("verlassen", true).also { system(it, "Du hast die Unterhaltung verlassen.") }; persist() }
    }

    fun draftQuote(cid: String): JSONObject? = synchronized(lock) { chats().optJSONObject(cid)?.optJSONObject("entwurfZitat") }

    /**
     * null removes the stored quote.
     */
    fun setDraftQuote(cid: String, quote: JSONObject?) = synchronized(lock) {
        if (quote == null) chatOf(cid).remove("entwurfZitat") else chatOf(cid).put("entwurfZitat", quote)
        persist()
    }

    // ── Tippen ──
    /** Meldet, dass ich schreibe, höchstens alle [TYPING_EVERY_MS]. */
    fun typing(cid: String) {
        val t = System.currentTimeMillis()
        if (!typingIndicator || t - typedAt < TYPING_EVERY_MS) return
        typedAt = t
        deliver(cid, JSONObject().put("t", "tippt"))
    }

    /** Wer gerade schreibt (gemeldet in den letzten [TYPING_FRESH_MS]). */
    fun typers(cid: String): List<String> = synchronized(lock) {
        val t = chats().optJSONObject(cid)?.optJSONObject("tippt") ?: return emptyList()
        t.keyList().filter { System.currentTimeMillis() - t.optLong(it) < TYPING_FRESH_MS }
    }

    // ── Nachrichten ──
    /**
     * Schickt eine Nachricht: [quotedId] antwortet auf eine Nachricht dieses Gesprächs, [quote] ist
     * ein privates Zitat; [silent] ohne Ton, [at] (Epochensekunden) plant sie, [effect] aus [EFFECTS].
     */
    fun send(
        cid: String, text: String, quotedId: String? = null, silent: Boolean = false, at: Long? = null,
        effect: String? = null, quote: JSONObject? = null,
    ): JSONObject {
        val m = JSONObject().put("mid", newId()).put("at", now()).put("from", username).put("text", text)
        if (silent) m.put("lautlos", true)
        effect?.takeIf { it.isNotEmpty() }?.let { m.put("effekt", it) }
        val answer = quotedId?.let { q -> findMessage(cid, q)?.let { JSONObject().put("mid", q).put("from", it.optString("from")).put("text", describe(it).take(120)) } } ?: quote
        answer?.let { m.put("antwort", it) }
        if (at != null && at > now()) m.put("faellig", at)
        return post(cid, m)
    }

    private fun post(cid: String, m: JSONObject): JSONObject {
        synchronized(lock) {
            val chat = chatOf(cid)
            if (chat.optString("removed").isNotEmpty() || chat.optBoolean("verlassen")) throw LiChatException("Du gehörst nicht mehr zu dieser Unterhaltung")
            chat.getJSONArray("messages").put(m)
            chat.put("geloescht", false)
            // A scheduled message gets an outbox entry and is not transmitted now; sendDue picks
            // it up later.
            if (m.has("faellig")) state.put(OUTBOX + m.getString("mid"), JSONObject().put("cid", cid).put("faellig", m.optLong("faellig")))
            persist()
        }
        if (!m.has("faellig")) transmit(cid, m)
        return m
    }

    /** Überträgt eine Nachricht; scheitert es, bleibt sie unter [OUTBOX] zum Nachsenden. */
    private fun transmit(cid: String, m: JSONObject): Boolean {
        val payload = synchronized(lock) {
            JSONObject(m, CARRIED).put("t", "text")
        }
        val ok = try {
            deliver(cid, payload)
            true
        } catch (e: LiChatException) {
            false
        }
        synchronized(lock) {
            val mid = m.getString("mid")
            if (ok) {
                state.remove(OUTBOX + mid)
                m.remove("fehlgeschlagen")
                m.remove("faellig")
            } else {
                if (!m.has("fehlgeschlagen")) m.put("fehlgeschlagen", now())
                m.remove("faellig")
                state.put(OUTBOX + mid, JSONObject().put("cid", cid).put("fehlgeschlagen", m.getLong("fehlgeschlagen")))
            }
            persist()
        }
        onChange?.invoke()
        return ok
    }

    /**
     * Pairs of message id and outbox entry.
     */
    private fun outbox(): List<Pair<String, JSONObject>> = synchronized(lock) {
        state.keyList().filter { it.startsWith(OUTBOX) }.map { it.removePrefix(OUTBOX) to state.getJSONObject(it) }
    }

    /**
     * Counts successful sends; an entry whose message is gone is dropped without sending.
     */
    private fun resend(items: List<Pair<String, JSONObject>>): Int = items.count { (mid, o) ->
        val cid = o.getString("cid")
        val m = findMessage(cid, mid)
        if (m == null) {
            synchronized(lock) { state.remove(OUTBOX + mid) }
            false
        } else {
            // "at" is reset to now, so receivers see the real send time and the edit and unsend
            // windows start anew.
            synchronized(lock) { m.put("at", now()) }
            transmit(cid, m)
        }
    }

    /** Schickt geplante Nachrichten, deren Zeit gekommen ist, die früheste zuerst. */
    fun sendDue(): Int = resend(outbox().filter { it.second.has("faellig") && it.second.optLong("faellig") in 1..now() }.sortedWith(SendDueAscending()))

    /** Schickt fehlgeschlagene Nachrichten noch einmal, die älteste zuerst, bis [RESEND_S] nach dem Fehler. */
    fun resendFailed(): Int = resend(outbox().filter { it.second.has("fehlgeschlagen") && now() - it.second.optLong("fehlgeschlagen") <= RESEND_S }.sortedWith(ResendFailedAscending()))

    /** Schickt eine fehlgeschlagene Nachricht jetzt noch einmal. */
    fun retry(mid: String) = resend(outbox().filter { it.first == mid && it.second.has("fehlgeschlagen") })

    /**
     * The local toggle happens first; the peers apply the same rule in payload.
     */
    fun react(cid: String, mid: String, emoji: String) {
        synchronized(lock) { reaction(message(cid, mid), username, emoji); persist() }
        deliver(cid, JSONObject().put("t", "reaktion").put("ziel", mid).put("emoji", emoji))
    }

    /**
     * One emoji per person: sending the current one again, or an empty one, removes it; any other
     * replaces it.
     */
    private fun reaction(m: JSONObject, who: String, emoji: String) {
        val r = m.optJSONObject("reaktionen") ?: JSONObject().also { m.put("reaktionen", it) }
        if (emoji.isEmpty() || r.optString(who) == emoji) r.remove(who) else r.put(who, emoji)
    }

    /**
     * Checked and applied locally first, so a refused edit throws before anything is sent.
     */
    fun edit(cid: String, mid: String, text: String) {
        synchronized(lock) { edited(message(cid, mid), username, text, now()); persist() }
        deliver(cid, JSONObject().put("t", "bearbeitet").put("ziel", mid).put("text", text))
    }

    /**
     * Example: a message at 1000 can be edited at 1800 but not at 1901 (901 > 900); the old text
     * and edit time go into "bearbeitet".
     */
    private fun edited(m: JSONObject, who: String, text: String, at: Long) {
        if (m.optString("from") != who) throw LiChatException("Nur eigene Nachrichten lassen sich bearbeiten")
        if (at - m.optLong("at") > EDIT_WINDOW_S) throw LiChatException("Bearbeiten geht nur in den ersten 15 Minuten")
        val old = m.optJSONArray("bearbeitet") ?: JSONArray()
        if (old.length() >= EDIT_MAX) throw LiChatException("Eine Nachricht lässt sich höchstens $EDIT_MAX Mal bearbeiten")
        m.put("bearbeitet", old.put(JSONObject().put("text", m.optString("text")).put("at", at)))
        m.put("text", text)
    }

    /**
     * Checked and applied locally first; peers check the window again with their own clock.
     */
    fun unsend(cid: String, mid: String) {
        synchronized(lock) { unsent(message(cid, mid), username, now()); persist() }
        deliver(cid, JSONObject().put("t", "zurueck").put("ziel", mid))
    }

    /**
     * Clears text, attachment and edit history but keeps the message as a placeholder.
     */
    private fun unsent(m: JSONObject, who: String, at: Long) {
        if (m.optString("from") != who) throw LiChatException("Nur eigene Nachrichten lassen sich zurückrufen")
        if (at - m.optLong("at") > UNSEND_WINDOW_S) throw LiChatException("Zurückrufen geht nur in den ersten 2 Minuten")
        m.put("zurueckgerufen", true).put("text", "")
        m.remove("anhang")
        m.remove("bearbeitet")
    }

    /**
     * Local only; removes the first message with this id and any outbox entry, and tolerates an
     * unknown mid, but throws for an unknown chat.
     */
    fun deleteMessage(cid: String, mid: String) = synchronized(lock) {
        val a = chatOf(cid).getJSONArray("messages")
        (0 until a.length()).firstOrNull { a.getJSONObject(it).optString("mid") == mid }?.let { a.remove(it) }
        state.remove(OUTBOX + mid)
        persist()
    }

    /** Leitet eine Nachricht in das Gespräch [to] weiter (oder in das mit der Person [to]); Anhänge gehen ohne neues Hochladen mit. */
    fun forward(cid: String, mid: String, to: String): JSONObject {
        // to is taken as a cid when such a chat exists, otherwise as a username.
        val target = if (synchronized(lock) { chats().has(to) }) to else chatWith(to)
        val m = synchronized(lock) {
            val src = message(cid, mid)
            // View-once attachments are refused, so they cannot leave their chat.
            if (src.optJSONObject("anhang")?.optBoolean("einmal") == true) throw LiChatException("Einmal-Ansichten lassen sich nicht weiterleiten")
            JSONObject().put("mid", newId()).put("at", now()).put("from", username).put("text", src.optString("text"))
                .put("weitergeleitet", true).also { m -> src.optJSONObject("anhang")?.let { m.put("anhang", JSONObject(it.toString())) } }
        }
        return post(target, m)
    }

    /**
     * message() throws for an unknown mid before the pin is stored.
     */
    fun pinMessage(cid: String, mid: String) {
        synchronized(lock) { message(cid, mid); chatOf(cid).put("angeheftet", mid); persist() }
        deliver(cid, JSONObject().put("t", "anheften").put("ziel", mid))
    }

    /**
     * "markiertUm" is the time used by StarredDescending; unstarring removes both fields.
     */
    fun star(cid: String, mid: String, on: Boolean) = synchronized(lock) {
        val m = message(cid, mid)
        if (on) m.put("markiert", true).put("markiertUm", now()) else { m.remove("markiert"); m.remove("markiertUm") }
        persist()
    }

    /** Stand einer eigenen Nachricht: (geplant | fehler | laedt | gesendet | zugestellt | gelesen, Zeit). */
    fun tick(cid: String, m: JSONObject): Pair<String, Long> = synchronized(lock) {
        // n is the number of others, at least 1; "gelesen" needs receipts from at least n people,
        // e.g. in a group with 3 others, 2 read receipts fall through to the delivered check.
        val n = maxOf(1, others(cid).size)
        when {
            // Checks run in this order, so a failure mark hides a scheduled time and an upload in
            // progress hides receipts.
            m.has("fehlgeschlagen") -> "fehler" to m.optLong("fehlgeschlagen")
            m.has("faellig") -> "geplant" to m.optLong("faellig")
            uploads.containsKey(m.optString("mid")) || m.optBoolean("zurueckgehalten") -> "laedt" to m.optLong("at")
            // The time shown is the latest receipt among all who confirmed.
            m.optJSONObject("gelesen")?.length() ?: 0 >= n -> "gelesen" to (m.optJSONObject("gelesen")?.let { g -> g.keyList().maxOf { g.optLong(it) } } ?: 0)
            m.optJSONObject("zugestellt")?.length() ?: 0 >= n -> "zugestellt" to (m.optJSONObject("zugestellt")?.let { g -> g.keyList().maxOf { g.optLong(it) } } ?: 0)
            else -> "gesendet" to m.optLong("at")
        }
    }

    // ── Empfang ──
    /** Long-Poll: holt, was gekommen ist (höchstens [waitS] s warten); server.interrupt() bricht ab. */
    fun fetch(waitS: Int): List<News> {
        // The HTTP timeout exceeds the server's wait by TIMEOUT_S.
        val r = net { server.call("GET", "/abholen?warten=$waitS", timeoutS = waitS + TIMEOUT_S) }
        val news = ArrayList<News>()
        val delivered = LinkedHashMap<String, MutableList<String>>()
        val packets = r.getJSONArray("pakete").objects()
        for (p in packets) {
            // Ein Paket, das sich nicht verarbeiten lässt, hält die übrigen nicht auf.
            synchronized(lock) { runCatching { take(unb64(p.getString("paket")), p.optDouble("zeit", 0.0), news, delivered) } }
        }
        if (packets.isNotEmpty()) persist()
        // Receipts are sent only for new incoming texts stored in this round.
        for ((cid, mids) in delivered) runCatching { deliver(cid, JSONObject().put("t", "quittung").put("art", "zugestellt").put("mids", JSONArray(mids))) }
        val supply = r.optInt("vorrat", SUPPLY)
        // A missing "vorrat" counts as SUPPLY, so nothing is uploaded; with 7 left, 13 new
        // packages are made and sent.
        if (supply < SUPPLY / 2) runCatching {
            val kps = synchronized(lock) { device.keyPackages((SUPPLY - supply).toUInt()).also { persist() } }
            net { server.call("POST", "/pakete", JSONObject().put("pakete", JSONArray(kps.map(::b64)))) }
        }
        if (news.isNotEmpty()) onChange?.invoke()
        return news
    }

    /**
     * The first byte is the tag and the rest the packet body; zeit is the server's receive time in
     * seconds, 0 when absent.
     */
    private fun take(packet: ByteArray, zeit: Double, news: MutableList<News>, delivered: MutableMap<String, MutableList<String>>) {
        val body = packet.copyOfRange(1, packet.size)
        // A welcome for a conversation the device already has is passed to receive like any other
        // packet.
        val known = runCatching { conversationOf(body) }.getOrNull()?.let { c -> device.conversations().any { it.contentEquals(c) } } ?: false
        if (packet[0] == WELCOME && !known) {
            // Ein Welcome, das nicht diesem Gerät gilt, lässt sich nicht annehmen.
            val cid = runCatching { device.join(body) }.getOrNull()?.hex() ?: return
            // Reads as: the stored self cid, or else a conversation whose only member is my
            // username and that has no chat yet; either is taken as the own-devices conversation
            // and gets no chat.
            if (cid == state.optString("selbst") || runCatching { device.members(cid.unhex()).distinct() == listOf(username) }.getOrDefault(false) && !chats().has(cid)) {
                state.put("selbst", cid)
                return
            }
            // Otherwise the chat is created if needed, undeleted, and reported as Joined.
            val chat = chats().optJSONObject(cid) ?: newChat(cid)
            refreshMembers(cid)
            news.add(News(cid, News.Kind.Joined, at = now(), received = zeit))
            chat.put("geloescht", false)
            return
        }
        // Undecryptable packets of a known chat leave an UNREADABLE notice; packets for unknown
        // conversations are dropped silently.
        val incoming = try {
            device.receive(body)
        } catch (e: CoreException) {
            val cid = runCatching { conversationOf(body).hex() }.getOrNull()
            if (cid != null && chats().has(cid) && e !is CoreException.UnknownConversation) {
                system(chatOf(cid), UNREADABLE)
                news.add(News(cid, News.Kind.Problem, text = UNREADABLE, received = zeit))
            }
            return
        }
        // Changed refreshes members, Removed marks who removed me, and Message payloads that are
        // not valid JSON are ignored.
        when (incoming) {
            is Incoming.Changed -> refreshMembers(incoming.conversation.hex())
            is Incoming.Removed -> {
                val cid = incoming.conversation.hex()
                val chat = chats().optJSONObject(cid) ?: return
                chat.put("removed", incoming.by)
                news.add(News(cid, News.Kind.Removed, from = incoming.by, received = zeit))
            }
            is Incoming.Message -> {
                val p = runCatching { JSONObject(String(incoming.payload)) }.getOrNull() ?: return
                payload(incoming.conversation.hex(), incoming.sender, p, zeit, news, delivered)
            }
        }
    }

    /**
     * Records the sender's name first, then handles the own-devices conversation apart from all
     * others.
     */
    private fun payload(cid: String, from: String, p: JSONObject, zeit: Double, news: MutableList<News>, delivered: MutableMap<String, MutableList<String>>) {
        if (from != username && p.has("name")) person(from).put("name", p.optString("name"))
        if (cid == state.optString("selbst")) {
            // Packets from other users in the own-devices conversation are ignored.
            if (from != username) return
            if (p.optString("t") == "einstellungen") {
                for (k in listOf("lesebestaetigungen", "tippen")) if (p.has(k)) profile.put(k, p.getBoolean(k))
                news.add(News(null, News.Kind.Settings, from = from, received = zeit))
            } else if (p.optString("t") == "gelesen") {
                // Read on another of my devices: read here too, so the service drops its notification.
                val chat = chats().optJSONObject(p.optString("cid")) ?: return
                val mids = p.optJSONArray("mids").strings()
                chat.put("ungelesen", 0).getJSONArray("messages").objects().filter { it.optString("mid") in mids }.forEach { it.put("quittiert", true) }
                news.add(News(p.optString("cid"), News.Kind.Synced, from = from, received = zeit))
            } else if (p.optString("t") == "abgleich" && p.optString("fuer") == deviceId) {
                val c = p.getJSONObject("chats")
                // Only chats known here or in the core are imported, each replacing the local chat
                // object as a whole.
                for (k in c.keyList()) if (chats().has(k) || device.conversations().any { it.hex() == k }) chats().put(k, c.getJSONObject(k))
                for (k in p.getJSONObject("personen").keyList()) people().put(k, p.getJSONObject("personen").getJSONObject(k))
                for (k in p.getJSONObject("blockiert").keyList()) blocked.put(k, p.getJSONObject("blockiert").get(k))
                val pr = p.getJSONObject("profil")
                // Profile fields of the sending device overwrite the local ones key by key.
                for (k in pr.keyList()) profile.put(k, pr.get(k))
                for (k in chats().keyList()) refreshMembers(k)
                news.add(News(null, News.Kind.Synced, from = from, received = zeit))
            }
            return
        }
        // My own packets from my other devices are still processed.
        if (from != username && blocked.has(from)) return
        // A packet for an unknown chat creates it.
        val chat = chats().optJSONObject(cid) ?: newChat(cid).also { refreshMembers(cid) }
        if (chat.optBoolean("verlassen")) return
        // Reactions, edits, unsends, pins and screenshot notices act on the message named by
        // "ziel"; without such a message they are ignored.
        val target = p.optString("ziel").let { t -> chat.getJSONArray("messages").objects().firstOrNull { it.optString("mid") == t } }
        val at = p.optLong("at", now())
        when (p.optString("t")) {
            "text" -> {
                val mid = p.optString("mid")
                // A message id already present is ignored, so a repeated packet is stored once.
                if (chat.getJSONArray("messages").objects().any { it.optString("mid") == mid }) return
                // "from" comes from the core's sender, not from the payload.
                val m = JSONObject(p, CARRIED).put("from", from)
                chat.getJSONArray("messages").put(m)
                chat.put("geloescht", false)
                // Texts from my other devices neither raise the unread count nor trigger delivery
                // receipts.
                if (from != username) {
                    chat.put("ungelesen", chat.optInt("ungelesen") + 1)
                    delivered.getOrPut(cid) { mutableListOf() }.add(mid)
                }
                val text = m.optString("text")
                // "@alle", "@all" or my username mentions me, but not in my own texts.
                val mention = from != username && MENTION.findAll(text).any { it.value.trimStart('@').lowercase().let { n -> n == username || n in EVERYONE } }
                news.add(News(cid, News.Kind.Text, from, describe(m), m.optLong("at"), zeit, m.optJSONObject("anhang"), mention, m.optBoolean("lautlos")))
            }
            "reaktion" -> target?.let { reaction(it, from, p.optString("emoji")); news.add(News(cid, News.Kind.Reaction, from, p.optString("emoji"), received = zeit)) }
            "bearbeitet" -> target?.let { runCatching { edited(it, from, p.optString("text"), now()) }.onSuccess { news.add(News(cid, News.Kind.Edited, from, received = zeit)) } }
            "zurueck" -> target?.let { runCatching { unsent(it, from, now()) }.onSuccess { news.add(News(cid, News.Kind.Edited, from, received = zeit)) } }
            "quittung" -> if (from != username) {
                val art = p.optString("art")
                for (mid in p.optJSONArray("mids").strings()) {
                    val m = chat.getJSONArray("messages").objects().firstOrNull { it.optString("mid") == mid && it.optString("from") == username } ?: continue
                    (m.optJSONObject(art) ?: JSONObject().also { m.put(art, it) }).put(from, now())
                    if (art == "gelesen") (m.optJSONObject("zugestellt") ?: JSONObject().also { m.put("zugestellt", it) }).put(from, now())
                }
                news.add(News(cid, News.Kind.Receipt, from, art, received = zeit))
            }
            "tippt" -> if (from != username && zeit > 0 && System.currentTimeMillis() / 1000.0 - zeit < TYPING_LATE_S) {
                (chat.optJSONObject("tippt") ?: JSONObject().also { chat.put("tippt", it) }).put(from, System.currentTimeMillis())
                news.add(News(cid, News.Kind.Typing, from, received = zeit))
            }
            "titel" -> {
                chat.put("title", p.optString("titel"))
                system(chat, "${display(from)} hat die Gruppe „${p.optString("titel")}“ genannt.")
                news.add(News(cid, News.Kind.System, from, received = zeit))
            }
            "gruppenbild" -> { chat.put("bild", p.optString("bild")); news.add(News(cid, News.Kind.Picture, from, received = zeit)) }
            "profil" -> {
                // The group flag is only ever set here, never cleared.
                if (p.optBoolean("gruppe")) chat.put("gruppe", true)
                if (p.has("bild") && from != username) { person(from).put("bild", p.optString("bild")); news.add(News(cid, News.Kind.Picture, from, received = zeit)) }
            }
            "system" -> { system(chat, p.optString("text")); news.add(News(cid, News.Kind.System, from, p.optString("text"), received = zeit)) }
            "verlassen" -> {
                // Whoever leaves is recorded in "weg", so others() stops listing them.
                chat.put("weg", (chat.optJSONArray("weg") ?: JSONArray()).put(from))
                system(chat, "${display(from)} hat die Unterhaltung verlassen.")
                news.add(News(cid, News.Kind.System, from, received = zeit))
            }
            "anheften" -> if (target != null) chat.put("angeheftet", target.optString("mid"))
            "bildschirmfoto" -> if (target != null) {
                system(chat, "${display(from)} hat ein Bildschirmfoto gemacht.")
                news.add(News(cid, News.Kind.System, from, received = zeit))
            }
        }
    }

    // ── Anhänge ──
    /**
     * Versiegelt [bytes] mit einem frischen Schlüssel, lädt sie hoch und schickt die Nachricht mit
     * "anhang"; [defer] hält Bilder eines Albums zurück, bis das letzte ohne [defer] kommt.
     */
    fun sendAttachment(
        cid: String, bytes: ByteArray, name: String, mime: String, kind: String, preview: ByteArray? = null,
        once: Boolean = false, secret: Boolean = false, caption: String = "", album: JSONObject? = null, defer: Boolean = false,
        wave: List<Int> = emptyList(), seconds: Double = 0.0,
    ): JSONObject {
        if (bytes.size > ATTACHMENT_MAX) throw LiChatException("Anhang zu groß (höchstens 100 MB)")
        if (kind !in KINDS) throw LiChatException("Unbekannte Art von Anhang")
        val albumId = album?.optString("id").orEmpty()
        // A fresh 32-byte key per attachment travels inside the message, so the server only stores
        // ciphertext.
        val fileKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val anhang = JSONObject().put("art", kind).put("name", name).put("mime", mime).put("id", newId())
            .put("groesse", bytes.size).put("schluessel", b64(fileKey))
        preview?.let { anhang.put("vorschau", b64(it)) }
        if (once) anhang.put("einmal", true)
        if (secret) anhang.put("geheim", true)
        if (wave.isNotEmpty()) anhang.put("welle", JSONArray(wave.take(WAVE_MAX)))
        if (seconds > 0) anhang.put("dauer", seconds)
        val m = JSONObject().put("mid", newId()).put("at", now()).put("from", username).put("text", caption).put("anhang", anhang)
        album?.let { m.put("album", it) }
        val mid = m.getString("mid")
        synchronized(lock) {
            val chat = chatOf(cid)
            // Counts the chat's messages already in this album; with 10 there, the eleventh is
            // refused.
            if (albumId.isNotEmpty() && chat.getJSONArray("messages").objects().count { it.optJSONObject("album")?.optString("id") == albumId } >= ALBUM_MAX) {
                throw LiChatException("Höchstens $ALBUM_MAX Bilder in einem Album")
            }
            uploads[mid] = 0f
            chat.getJSONArray("messages").put(m)
        }
        try {
            val sealed = seal(fileKey, ATTACHMENT_MAGIC, bytes)
            // The progress callback updates uploads and notifies; the cancel predicate reports
            // whether cancelUpload was called for this message.
            net { server.raw("PUT", "/blobs/" + anhang.getString("id"), sealed, { sent, total -> uploads[mid] = sent.toFloat() / total; onChange?.invoke() }, { mid in cancels }) }
        } catch (e: Exception) {
            // Any failure removes the placeholder message and rethrows; finally clears the upload
            // and cancel entries in both cases.
            deleteMessage(cid, mid)
            throw e
        } finally {
            uploads.remove(mid)
            cancels.remove(mid)
        }
        // Local copy under the account key, so openAttachment on this device does not download it
        // again.
        writePrivate(File(folder, "anhang-${anhang.getString("id")}.bin"), seal(key, ATTACHMENT_MAGIC, bytes))
        val held = synchronized(lock) {
            if (defer) {
                m.put("zurueckgehalten", true)
                // A held item's outbox entry holds only the cid, so neither sendDue, resendFailed
                // nor retry picks it up.
                state.put(OUTBOX + mid, JSONObject().put("cid", cid))
            }
            persist()
            // The item without defer collects every held item of its album and clears their hold
            // mark.
            if (defer || albumId.isEmpty()) emptyList() else chatOf(cid).getJSONArray("messages").objects()
                .filter { it.optBoolean("zurueckgehalten") && it.optJSONObject("album")?.optString("id") == albumId }
                .onEach { it.remove("zurueckgehalten") }
        }
        // Held items go first and the closing item last; each transmit persists and may fail on
        // its own.
        if (!defer) (held + m).forEach { transmit(cid, it) }
        onChange?.invoke()
        return m
    }

    /** Fortschritt (0..1) des Hochladens einer Nachricht, null wenn keines läuft. */
    fun uploading(mid: String): Float? = uploads[mid]

    /**
     * Only marks a running upload; the mark is cleared when sendAttachment ends.
     */
    fun cancelUpload(mid: String) {
        if (uploads.containsKey(mid)) cancels.add(mid)
    }

    /** Lädt, prüft und entschlüsselt einen Anhang; Einmal-Ansichten öffnen sich beim Empfänger nur einmal. */
    fun openAttachment(att: JSONObject): ByteArray {
        // The message is looked up by attachment id across all chats, so view-once rules use its
        // author and time.
        val id = att.getString("id")
        val cache = File(folder, "anhang-$id.bin")
        val m = synchronized(lock) {
            chats().keyList().flatMap { chatOf(it).getJSONArray("messages").objects() }.firstOrNull { it.optJSONObject("anhang")?.optString("id") == id }
        }
        // Own view-once attachments, and attachments whose message is not found, behave like
        // normal ones.
        val once = att.optBoolean("einmal") && m != null && m.optString("from") != username
        if (once) {
            // Refused once opened, or once older than ONCE_DAYS days after the message time.
            if (m!!.getJSONObject("anhang").has("geoeffnet")) throw LiChatException("Diese Einmal-Ansicht wurde schon geöffnet")
            if (now() - m.optLong("at") > ONCE_DAYS * 86400L) throw LiChatException("Diese Einmal-Ansicht ist abgelaufen")
        } else if (cache.exists()) {
            return unseal(key, ATTACHMENT_MAGIC, cache.readBytes())
        }
        val data = net { server.raw("GET", "/blobs/$id") }
        val bytes = try {
            unseal(unb64(att.getString("schluessel")), ATTACHMENT_MAGIC, data)
        } catch (e: java.security.GeneralSecurityException) {
            throw LiChatException("Anhang beschädigt", detail = e.toString())
        }
        // A size differing from "groesse" counts as damaged even when decryption succeeded.
        if (att.has("groesse") && bytes.size != att.optInt("groesse")) throw LiChatException("Anhang beschädigt")
        if (once) {
            // The first opening is recorded and the preview removed; a view-once attachment is
            // never cached.
            synchronized(lock) { m!!.getJSONObject("anhang").put("geoeffnet", now()).remove("vorschau"); persist() }
        } else {
            writePrivate(cache, seal(key, ATTACHMENT_MAGIC, bytes))
        }
        return bytes
    }

    /** Meldet dem Absender, dass von seiner Nachricht [mid] ein Bildschirmfoto gemacht wurde. */
    fun reportScreenshot(peer: String, mid: String) {
        // Uses the first chat with a message of this id sent by peer; without one nothing is sent.
        val cid = synchronized(lock) { chats().keyList().firstOrNull { c -> findMessage(c, mid)?.optString("from") == peer } } ?: return
        deliver(cid, JSONObject().put("t", "bildschirmfoto").put("ziel", mid))
    }

    // ── Entwürfe ──
    fun setDraftPhotos(cid: String, drafts: List<DraftPhoto>) {
        val file = File(folder, "entwurf-$cid.bin")
        if (drafts.isEmpty()) {
            file.delete()
            return
        }
        val a = JSONArray(drafts.map {
            JSONObject().put("bytes", b64(it.bytes)).put("name", it.name).put("mime", it.mime).put("once", it.once)
                .put("secret", it.secret).put("asFile", it.asFile).put("markedUp", it.markedUp)
        })
        writePrivate(file, seal(key, DRAFT_MAGIC, a.toString().toByteArray()))
    }

    /**
     * No file means no drafts; a file sealed under another key throws from unseal.
     */
    fun draftPhotos(cid: String): List<DraftPhoto> {
        val file = File(folder, "entwurf-$cid.bin")
        if (!file.exists()) return emptyList()
        return JSONArray(String(unseal(key, DRAFT_MAGIC, file.readBytes()))).objects().map {
            DraftPhoto(unb64(it.getString("bytes")), it.optString("name"), it.optString("mime"), it.optBoolean("once"),
                it.optBoolean("secret"), it.optBoolean("asFile"), it.optBoolean("markedUp"))
        }
    }
}
