package io.github.dalnotor.lichat.core

import java.io.File
import org.json.JSONObject

// Placeholder until issues 5, 6 and 7 land: the members the app calls, each throwing.
private fun pending(): Nothing = throw NotImplementedError("issue 5")

class Account(folder: File, key: ByteArray) {
    data class OwnDevice(val id: String, val name: String, val since: Long, val current: Boolean) {
        fun isThis(): Boolean = current
    }
    data class DraftPhoto(val bytes: ByteArray, val name: String, val mime: String, val once: Boolean,
        val secret: Boolean, val asFile: Boolean, val markedUp: Boolean)

    val username: String get() = pending()
    val server: Server get() = pending()
    val lock = Any()
    var onChange: (() -> Unit)? = null
    val invitedBy: String? get() = pending()
    val blocked: JSONObject get() = pending()

    fun fetch(waitS: Int): List<News> = pending()
    fun sendDue(): Int = pending()
    fun resendFailed(): Int = pending()
    fun display(user: String): String = pending()
    fun picture(user: String): ByteArray? = pending()
    fun chat(cid: String): JSONObject = pending()
    fun title(cid: String): String = pending()
    fun others(cid: String): List<String> = pending()
    fun muted(cid: String): Boolean = pending()
    fun unread(cid: String): Int = pending()
    fun receiptsFor(cid: String): Boolean = pending()
    fun visibleChats(): List<String> = pending()
    fun knownPeople(): List<String> = pending()
    fun findMessage(cid: String, mid: String): JSONObject? = pending()
    fun openAttachment(att: JSONObject): ByteArray = pending()
    fun tick(cid: String, m: JSONObject): Pair<String, Long> = pending()
    fun mute(cid: String, on: Boolean): Unit = pending()
    fun markUnread(cid: String): Unit = pending()
    fun markRead(cid: String): Unit = pending()
    fun pin(cid: String, on: Boolean): Unit = pending()
    fun deleteChat(cid: String): Unit = pending()
    fun restore(cid: String): Unit = pending()
    fun purge(cid: String): Unit = pending()
    fun send(cid: String, text: String, quotedId: String? = null, silent: Boolean = false, at: Long? = null,
        effect: String? = null, quote: JSONObject? = null): JSONObject = pending()
    fun sendAttachment(cid: String, bytes: ByteArray, name: String, mime: String, kind: String,
        previewSource: ByteArray? = null, once: Boolean = false, secret: Boolean = false, caption: String = "",
        album: JSONObject? = null, defer: Boolean = false): JSONObject = pending()
    fun forward(cid: String, mid: String, to: String): JSONObject = pending()
    fun pinMessage(cid: String, mid: String): Unit = pending()
    fun star(cid: String, mid: String, on: Boolean): Unit = pending()
    fun react(cid: String, mid: String, emoji: String): Unit = pending()
    fun edit(cid: String, mid: String, text: String): Unit = pending()
    fun unsend(cid: String, mid: String): Unit = pending()
    fun deleteMessage(cid: String, mid: String): Unit = pending()
    fun draftQuote(cid: String): JSONObject? = pending()
    fun setDraftQuote(cid: String, quote: JSONObject?): Unit = pending()
    fun draftPhotos(cid: String): List<DraftPhoto> = pending()
    fun setDraftPhotos(cid: String, photos: List<DraftPhoto>): Unit = pending()
    fun chatWith(user: String): String = pending()
    fun start(people: List<String>): String = pending()
    fun contactLink(): String = pending()
    fun redeemPin(pin: String): String = pending()
    fun newInvite(): Pair<String, String?> = pending()
    fun newPin(): String = pending()
    fun addContact(user: String): Unit = pending()
    fun addContactLink(raw: String): String = pending()
    fun block(user: String, on: Boolean): Unit = pending()
    fun setContactPicture(user: String, bytes: ByteArray?): Unit = pending()
    fun remove(cid: String, names: List<String>): Unit = pending()
    fun rename(cid: String, name: String): Unit = pending()
    fun add(cid: String, names: List<String>): Unit = pending()
    fun setReceiptsFor(cid: String, on: Boolean): Unit = pending()
    fun leave(cid: String): Unit = pending()
    fun setReadReceipts(on: Boolean): Unit = pending()
    fun setName(first: String, last: String): Unit = pending()
    fun setTypingIndicator(on: Boolean): Unit = pending()
    fun acceptLink(code: String): Unit = pending()
    fun myDevices(): List<OwnDevice> = pending()
    fun removeMyDevice(id: String): Unit = pending()
    fun reportScreenshot(peer: String, mid: String): Unit = pending()

    companion object {
        fun register(folder: File, server: String, invite: String, username: String, key: ByteArray,
            first: String, last: String): Account = pending()
        fun linkOpen(server: String): Pair<String, String> = pending()
        fun linkState(session: String, code: String): JSONObject = pending()
        fun linkFinish(folder: File, session: String, code: String, name: String, key: ByteArray): Account = pending()
        fun parseInviteUri(raw: String): Pair<String, String>? = pending()
        fun parseContactUri(raw: String): String? = pending()
        fun parseLinkUri(raw: String): String? = pending()
    }
}
