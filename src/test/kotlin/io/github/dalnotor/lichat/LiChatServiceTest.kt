/*
 * Starts LiChatService under Robolectric as the account in Hub.account, sends that account a
 * message from another account on the shared server, and watches the shadow NotificationManager
 * for a notification whose text contains Neue Nachricht. waitFor polls every 100 ms for up to 10 s
 * and returns quietly on timeout, so the tests assert afterwards.
 */
package io.github.dalnotor.lichat

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import io.github.dalnotor.lichat.core.AccountCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LiChatServiceTest : AccountCase() {
    private val manager = shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().getSystemService(NotificationManager::class.java))

    private fun shown() = manager.allNotifications.any { it.extras.getCharSequence("android.text")?.contains("Neue Nachricht") == true }

    /** Waits up to 10 s for [check]. */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) Thread.sleep(100)
    }

    @Test fun postsNotificationForIncomingMessage() {
        val anna = user("anna")
        val bert = user("bert")
        val cid = anna.chatWith(bert.username)
        bert.fetch(0)
        Hub.account = bert
        // startCommand(0, 1) delivers a start with flags 0 and start id 1; the service then runs
        // until onDestroy is called.
        val service = Robolectric.buildService(LiChatService::class.java).create().startCommand(0, 1).get()
        anna.send(cid, "Bist du wach?")
        waitFor(::shown)
        service.onDestroy()
        Hub.account = null
        assertTrue(shown())
    }

    @Test fun aChatReadOnOneOfMyDevicesIsReadWithoutItsNotificationOnTheOthers() {
        val anna = user("anna")
        val bert = user("bert")
        bert.setReadReceipts(false)
        val tablet = link(bert)
        val cid = anna.chatWith(bert.username)
        // Both of bert's devices take the new chat before the tablet's service starts.
        pump(bert, tablet)
        Hub.account = tablet
        val service = Robolectric.buildService(LiChatService::class.java).create().startCommand(0, 1).get()
        anna.send(cid, "Bist du wach?")
        waitFor(::shown)
        assertTrue(shown())
        pump(bert)
        bert.markRead(cid)
        // Reading on the phone must remove the tablet's notification and clear its unread count.
        waitFor { !shown() }
        service.onDestroy()
        Hub.account = null
        assertEquals(0, tablet.unread(cid))
        assertFalse(shown())
    }
}
