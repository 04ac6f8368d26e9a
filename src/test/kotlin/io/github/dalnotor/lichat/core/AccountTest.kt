/*
 * Tests the account life cycle against the test server. It covers registering, reopening from the
 * folder with the right key, name suggestions for a taken username, linking and removing a second
 * device, adding contacts by link or by single-use pin, and registering through an invitation.
 * Accounts come from AccountCase helpers, and a change on one device reaches another only when
 * that device fetches.
 */
package io.github.dalnotor.lichat.core

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AccountCase() {
    @Test fun registerReopenAndTakenName() {
        val folder = tmp.newFolder()
        val key = key()
        val name = name("anna")
        // First and last name are joined into the display name shown for the own username.
        val anna = Account.register(folder, url, "", name, key, "Anna", "Berg")
        assertTrue(File(folder, "account.json").exists())
        val again = Account(folder, key)
        assertEquals(name, again.username)
        assertEquals("Anna Berg", again.display(name))
        // Reopening the folder with a different key fails.
        assertThrows(Exception::class.java) { Account(folder, key()) }
        val taken = assertThrows(LiChatException::class.java) { Account.register(tmp.newFolder(), url, "", name, key(), "", "") }
        // A taken name gets three suggestions: the name with 1, 2 and 3 appended.
        assertEquals(listOf(name + "1", name + "2", name + "3"), taken.suggestions)
        assertEquals(name, anna.username)
    }

    @Test fun linkedDeviceSyncsSettingsAndIsRemoved() {
        val anna = user("anna")
        val bert = user("bert")
        val cid = anna.chatWith(bert.username)
        anna.send(cid, "vorher")
        val phone = link(anna)
        assertEquals(anna.username, phone.username)
        // The new device receives a Synced news and the chat history written before it was linked.
        assertTrue(pump(phone).any { it.kind == News.Kind.Synced })
        assertEquals("vorher", phone.chat(cid).getJSONArray("messages").getJSONObject(0).getString("text"))
        val devices = anna.myDevices()
        assertEquals(2, devices.size)
        // Both devices list the same order, original device first, and isThis marks whichever
        // device is asking.
        assertEquals(listOf(true, false), devices.map { it.isThis() })
        assertEquals(listOf(false, true), phone.myDevices().map { it.isThis() })

        anna.setReadReceipts(false)
        // A settings change on one device reaches the other as a Settings news on its next fetch.
        assertTrue(phone.fetch(0).any { it.kind == News.Kind.Settings })
        assertFalse(phone.readReceipts)

        pump(bert)
        bert.send(cid, "an beide")
        assertEquals("an beide", phone.fetch(0).first { it.kind == News.Kind.Text }.text)
        anna.removeMyDevice(devices[1].id)
        assertEquals(1, anna.myDevices().size)
        // Once removed, the phone can no longer fetch.
        assertThrows(LiChatException::class.java) { phone.fetch(0) }
        pump(bert, anna)
        bert.send(cid, "nur noch eins")
        // After removal the message reaches the remaining device once; a count of exactly one also
        // rules out duplicates.
        assertEquals(1, anna.fetch(0).count { it.kind == News.Kind.Text })
    }

    @Test fun contactsByLinkAndPin() {
        val anna = user("anna")
        val bert = user("bert")
        val code = anna.contactLink()
        assertNotNull(Account.parseContactUri(code))
        // A contact link is not read as a device-link URI.
        assertNull(Account.parseLinkUri(code))
        assertEquals(anna.username, bert.addContactLink(code))
        val pin = anna.newPin()
        val cora = user("cora")
        assertEquals(anna.username, cora.redeemPin(pin))
        // A pin can be redeemed only once.
        assertThrows(LiChatException::class.java) { bert.redeemPin(pin) }
        assertTrue(anna.username in cora.knownPeople())
    }

    @Test fun registerThroughInvitation() {
        val anna = user("anna")
        val (link, _) = anna.newInvite()
        val (server, invite) = Account.parseInviteUri(link)!!
        assertEquals(url, server)
        val dora = Account.register(tmp.newFolder(), server, invite, name("dora"), key(), "", "")
        assertEquals(anna.username, dora.invitedBy)
        // An invitation is used up by the first registration.
        assertThrows(LiChatException::class.java) { Account.register(tmp.newFolder(), server, invite, name("emil"), key(), "", "") }
        // parseInviteUri returns null for a URI that carries no invitation.
        assertNull(Account.parseInviteUri("https://example.org"))
    }
}
