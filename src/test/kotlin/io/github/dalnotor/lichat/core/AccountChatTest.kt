/*
 * Exercises Account on the shared StubServer: each test registers fresh users, acts as one of
 * them, then pumps the others so that messages, receipts and device sync arrive before the
 * assertions. Messages come back as JSON objects with German keys; texts lists a chat's non-system
 * texts in order, and last returns its newest entry.
 */
package io.github.dalnotor.lichat.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountChatTest : AccountCase() {
    /**
     * Drops entries flagged system, so only user texts are compared, in chat order.
     */
    private fun texts(acc: Account, cid: String) =
        acc.chat(cid).getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { !it.optBoolean("system") }.map { it.optString("text") } }

    /**
     * Returns the newest message and throws JSONException for a chat with no messages.
     */
    private fun last(acc: Account, cid: String): JSONObject = acc.chat(cid).getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }

    @Test fun oneToOneBothWaysWithReplyReceiptsAndTicks() {
        val anna = user("anna")
        val bert = user("bert")
        anna.setName("Anna", "Berg")
        val cid = anna.chatWith(bert.username)
        // A second chatWith returns the same chat rather than opening another.
        assertEquals(cid, anna.chatWith(bert.username))
        val hallo = anna.send(cid, "Hallo")
        // The tick reads gesendet after sending, zugestellt once anna pumps bert's delivery
        // receipt, and gelesen after bert's markRead reaches her.
        assertEquals("gesendet", anna.tick(cid, hallo).first)
        val got = pump(bert).single { it.kind == News.Kind.Text }
        assertEquals(anna.username, got.from)
        // bert learns anna's full name from her message alone.
        assertEquals("Anna Berg", bert.display(anna.username))
        assertEquals(1, bert.unread(cid))
        assertEquals(cid, bert.chatWith(anna.username))
        pump(anna)
        assertEquals("zugestellt", anna.tick(cid, hallo).first)
        bert.markRead(cid)
        assertEquals(0, bert.unread(cid))
        pump(anna)
        assertEquals("gelesen", anna.tick(cid, hallo).first)

        // The third argument is the mid being replied to; anna sees it under antwort.
        bert.send(cid, "Selber hallo", hallo.getString("mid"))
        pump(anna)
        assertEquals(hallo.getString("mid"), last(anna, cid).getJSONObject("antwort").getString("mid"))
        assertEquals(listOf("Hallo", "Selber hallo"), texts(anna, cid))
    }

    @Test fun groupOfThreeWithMentionInMutedChatAndOwnSecondDevice() {
        val anna = user("anna")
        val bert = user("bert")
        val cora = user("cora")
        // The tablet is linked and pumped before the group starts, so it is part of the group from
        // the start.
        val tablet = link(anna)
        pump(tablet)
        val cid = anna.start(listOf(bert.username, cora.username))
        anna.rename(cid, "Wandern")
        pump(bert, cora, tablet)
        bert.mute(cid, true)
        anna.send(cid, "@${bert.username} kommst du?", silent = true)
        val news = pump(bert, cora, tablet).filter { it.kind == News.Kind.Text }
        // One text each arrives for bert, cora and anna's tablet.
        assertEquals(3, news.size)
        // Only bert's copy is a mention, and it is silent because the send was.
        assertTrue(news.single { it.chat == cid && it.mention }.silent)
        assertEquals(setOf(anna.username, cora.username), bert.others(cid).toSet())
        assertEquals("Wandern", cora.title(cid))
        assertEquals(listOf("@${bert.username} kommst du?"), texts(tablet, cid))
    }

    @Test fun reactEditUnsendForwardStarDelete() {
        val anna = user("anna")
        val bert = user("bert")
        val cid = anna.chatWith(bert.username)
        val m = anna.send(cid, "eins")
        val mid = m.getString("mid")
        pump(bert)
        bert.react(cid, mid, "👍")
        anna.edit(cid, mid, "zwei")
        pump(anna, bert)
        // Reactions are keyed by the username of whoever reacted.
        assertEquals("👍", anna.findMessage(cid, mid)!!.getJSONObject("reaktionen").getString(bert.username))
        assertEquals("zwei", bert.findMessage(cid, mid)!!.getString("text"))
        // bearbeitet keeps the earlier versions, the first being the original eins.
        assertEquals("eins", bert.findMessage(cid, mid)!!.getJSONArray("bearbeitet").getJSONObject(0).getString("text"))
        assertThrows(LiChatException::class.java) { bert.edit(cid, mid, "fremd") }
        // Together with the zwei edit, this brings anna to EDIT_MAX edits, so the next one is
        // refused.
        repeat(EDIT_MAX - 1) { anna.edit(cid, mid, "neu $it") }
        assertThrows(LiChatException::class.java) { anna.edit(cid, mid, "zu oft") }

        val cora = user("cora")
        val other = bert.chatWith(cora.username)
        // bert forwards anna's message into his chat with cora, where it arrives flagged
        // weitergeleitet.
        val fwd = bert.forward(cid, mid, other)
        pump(cora)
        assertTrue(cora.findMessage(other, fwd.getString("mid"))!!.getBoolean("weitergeleitet"))

        anna.unsend(cid, mid)
        pump(bert)
        // Unsending keeps the message on bert's side but flags it and empties its text.
        assertTrue(bert.findMessage(cid, mid)!!.getBoolean("zurueckgerufen"))
        assertEquals("", bert.findMessage(cid, mid)!!.getString("text"))

        val b = anna.send(cid, "b").getString("mid")
        anna.star(cid, b, true)
        assertTrue(anna.findMessage(cid, b)!!.getBoolean("markiert"))
        // Deleting removes anna's copy entirely, unlike unsend.
        anna.deleteMessage(cid, b)
        assertNull(anna.findMessage(cid, b))
    }

    @Test fun typingScheduledAndFailedSends() {
        val (anna, bert, cid) = pair()
        anna.typing(cid)
        // The typing signal reaches bert with a single fetch.
        assertTrue(bert.fetch(0).any { it.kind == News.Kind.Typing })
        assertEquals(listOf(anna.username), bert.typers(cid))

        val now = System.currentTimeMillis() / 1000
        anna.send(cid, "später", at = now + 3)
        anna.send(cid, "früher", at = now + 2)
        assertEquals("geplant", anna.tick(cid, last(anna, cid)).first)
        assertEquals(0, anna.sendDue())
        // Sleeps until 100 ms past the later due time: with now at 1000 s the sends fall due at
        // 1002 and 1003, so the wake is at 1003.1 s.
        Thread.sleep((now + 3) * 1000 + 100 - System.currentTimeMillis())
        assertEquals(2, anna.sendDue())
        pump(bert)
        // bert receives them in due order, früher first, although später was scheduled first.
        assertEquals(listOf("früher", "später"), texts(bert, cid))

        val token = anna.server.token
        // A wrong token makes the send fail, so its tick reads fehler.
        anna.server.token = "falsch"
        val failed = anna.send(cid, "verloren")
        assertEquals("fehler", anna.tick(cid, failed).first)
        anna.server.token = token
        // resendFailed counts the messages it resent: one now, none left on the second call.
        assertEquals(1, anna.resendFailed())
        assertEquals(0, anna.resendFailed())
        pump(bert)
        assertEquals("verloren", texts(bert, cid).last())
    }

    @Test fun addRemoveLeaveAndBlock() {
        val anna = user("anna")
        val bert = user("bert")
        val cora = user("cora")
        val dora = user("dora")
        val cid = anna.start(listOf(bert.username, cora.username))
        pump(bert, cora)
        anna.add(cid, listOf(dora.username))
        pump(bert, cora, dora)
        assertEquals(setOf(anna.username, bert.username, cora.username), dora.others(cid).toSet())
        // Adding someone who is already a member is refused.
        assertThrows(LiChatException::class.java) { anna.add(cid, listOf(dora.username)) }
        anna.remove(cid, listOf(bert.username))
        pump(bert, cora, dora)
        // removed names who removed bert, and bert can no longer send.
        assertEquals(anna.username, bert.chat(cid).getString("removed"))
        assertThrows(LiChatException::class.java) { bert.send(cid, "noch da?") }
        cora.leave(cid)
        pump(anna, dora)
        // After bert's removal and cora's leaving, dora is the only other member anna sees.
        assertEquals(listOf(dora.username), anna.others(cid))
        dora.block(anna.username, true)
        assertTrue(dora.blocked.has(anna.username))
        anna.send(cid, "hallo dora")
        // Once dora blocks anna, anna's text never reaches dora as Text news.
        assertFalse(pump(dora).any { it.kind == News.Kind.Text })
    }
}
