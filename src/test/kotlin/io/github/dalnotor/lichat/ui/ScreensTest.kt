/*
 * Drives MainActivity under Robolectric against an in-process StubServer. Before each test, the
 * main account "ich" is registered and set as Hub.account; each friend is a separate Account with
 * its own folder. A test builds its chats through the Account API, launches the activity, taps
 * controls by their German texts or content descriptions, and then polls with until. until
 * refreshes every account, calls Hub.changed and re-checks a condition until it holds. Afterwards
 * the activity is closed, Hub.account is cleared and the server is stopped.
 */
package io.github.dalnotor.lichat.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.dalnotor.lichat.Hub
import io.github.dalnotor.lichat.MainActivity
import io.github.dalnotor.lichat.Settings
import io.github.dalnotor.lichat.core.Account
import java.io.File
import kotlin.math.abs
import lichat.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The chat list, new message, settings and details screens from MainActivity, against the server stand-in. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    /**
     * The rule only finds and drives nodes; each test launches the activity itself through
     * ActivityScenario, so an empty rule is used.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Port 0 takes any free port. JUnit makes a new instance per test, so every test gets its own
     * server with empty state.
     */
    private val server = StubServer.start(0)
    private val url = "http://127.0.0.1:${server.port()}"
    private lateinit var me: Account
    /**
     * Kept so that until can also fetch for every friend, letting their replies and key updates
     * reach the server.
     */
    private val friends = mutableListOf<Account>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        Settings.setExplained(context)
        // "ich" registers without an invitation. Friends use fill byte 2 and the linked tablet
        // uses 3, so every account gets a different byte array.
        me = Account.register(Hub.folder(context), url, "", "ich", ByteArray(32) { 1 }, "Ich", "")
        Hub.account = me
    }

    @After fun tearDown() {
        // A test can fail before open() runs, in which case there is no scenario to close.
        if (::scenario.isInitialized) scenario.close()
        Hub.account = null
        server.stop()
    }

    /** [name] registered as user [name] with first name [first]. */
    private fun friend(name: String, first: String) =
        Account.register(File(context.filesDir, name), url, "", name, ByteArray(32) { 2 }, first, "").also { friends += it }

    /** A one-to-one chat from [friend] to me with [text] in it, as I have it. */
    private fun chatFrom(friend: Account, text: String): String {
        val cid = friend.chatWith("ich")
        // Takes whatever the server has queued for me at this point, before the friend's text is
        // sent.
        me.fetch(0)
        friend.send(cid, text)
        // The chat must be visible and its title must no longer be the plain username. For "anna"
        // this waits until the title differs from "anna", meaning the first name has come through.
        until { me.visibleChats().contains(cid) && me.title(cid) != friend.username }
        return cid
    }

    private fun open(cid: String? = null) {
        // Without a chat id the list opens; with one, the id goes in the "gespraech" extra.
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).apply { cid?.let { putExtra("gespraech", it) } })
    }

    private fun until(check: () -> Boolean) = rule.waitUntil(10_000) {
        // Each round of polling waits up to 10,000 ms in total and fetches with no wait for me and
        // every friend. runCatching turns an exception from the check, such as a missing node or
        // JSON key, into false so that polling goes on.
        me.fetch(0); friends.forEach { it.fetch(0) }; Hub.changed(); rule.waitForIdle(); runCatching(check).getOrDefault(false)
    }

    private fun shown(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun rowMenu(title: String, entry: String) {
        rule.onNodeWithText(title).performTouchInput { longClick() }
        rule.onNodeWithText(entry).performClick()
    }
    /**
     * Not every node sits in a scrolling container, so a failed scroll is ignored and the click
     * still happens.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun field(label: String) = rule.onNodeWithContentDescription(label)

    @Test fun listOpensSearchesFiltersAndRowMenu() {
        val anna = chatFrom(friend("anna", "Anna"), "Hallo von Anna")
        val bert = chatFrom(friend("bert", "Bert"), "Hallo von Bert")
        val long = "Wochenendausflug an den Bodensee"
        chatFrom(friend("cara", long), "Wer kommt mit?")
        open()
        shown("Hallo von Anna")
        // A long title runs up to its time, and every row's time ends at the same right edge.
        val times = rule.onAllNodes(hasText(":", substring = true), useUnmergedTree = true).fetchSemanticsNodes().map { it.boundsInRoot }
        assertEquals(listOf(times[0].right), times.map { it.right }.distinct())
        val title = rule.onNodeWithText(long, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot
        // The time row nearest in height to the long title is picked, and the title must end 8 dp
        // before it, within 1 px. For example, at density 2 the gap is 16 px.
        assertEquals(times.minBy { abs(it.center.y - title.center.y) }.left - 8 * rule.density.density, title.right, 1f)
        field("Suchen").performTextInput("Bert")
        // The search for "Bert" must hide Anna's row; clearing the field brings it back.
        gone("Anna")
        field("Suchen").performTextReplacement("")
        shown("Anna")

        rowMenu("Anna", "Stumm schalten")
        until { me.muted(anna) }
        rowMenu("Anna", "Laut schalten")
        until { !me.muted(anna) }
        rowMenu("Anna", "Als gelesen markieren")
        until { me.unread(anna) == 0 }
        rowMenu("Anna", "Als ungelesen markieren")
        until { me.unread(anna) == 1 }
        // After marking the chat as unread, its count of 1 shows in the row.
        shown("1")
        rowMenu("Anna", "Anheften")
        // Pinning puts Anna's chat first and sets the chat's "oben" flag; "Lösen" clears the flag
        // again.
        until { me.visibleChats().first() == anna && me.chat(anna).optBoolean("oben") }
        rowMenu("Anna", "Lösen")
        until { !me.chat(anna).optBoolean("oben") }

        rowMenu("Anna", "Löschen")
        gone("Anna")
        rule.onNodeWithContentDescription("Filter").performClick()
        // Deleted chats leave the normal list and are only reachable through the "Gelöscht"
        // filter. From there a chat can be opened and restored, or deleted for good.
        tap("Gelöscht")
        shown("Anna")
        tap("Anna")
        tap("Wiederherstellen")
        until { anna in me.visibleChats() }
        rule.onNodeWithContentDescription("Filter").performClick()
        tap("Alle")
        rowMenu("Anna", "Löschen")
        rule.onNodeWithContentDescription("Filter").performClick()
        tap("Gelöscht")
        rowMenu("Anna", "Endgültig löschen")
        until { anna !in me.deletedChats() && anna !in me.visibleChats() }

        rule.onNodeWithContentDescription("Filter").performClick()
        tap("Alle")
        tap("Bert")
        // Opening Bert's row makes it Hub.openChat and brings its unread count to zero.
        until { Hub.openChat == bert && me.unread(bert) == 0 }
    }

    @Test fun newChatsByNameByPinAndGroupWithFirstMessage() {
        friend("anna", "Anna")
        val bert = friend("bert", "Bert")
        open()
        rule.onNodeWithContentDescription("Neue Nachricht").performClick()
        field("Benutzername").performTextInput("anna")
        tap("Chat mit „anna“ beginnen")
        // Starting by username opens a one-to-one chat whose only other member is "anna".
        until { Hub.openChat?.let { me.others(it) } == listOf("anna") }

        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.onNodeWithContentDescription("Neue Nachricht").performClick()
        // The PIN is made by Bert's own account and redeemed through my screen.
        field("PIN").performTextInput(bert.newPin())
        tap("Einlösen")
        until { Hub.openChat?.let { me.others(it) } == listOf("bert") }

        rule.onNodeWithContentDescription("Zurück").performClick()
        rule.onNodeWithContentDescription("Neue Nachricht").performClick()
        rule.onNodeWithContentDescription("Auswählen: anna").performClick()
        rule.onNodeWithContentDescription("Auswählen: bert").performClick()
        // Picking two people and sending a first message creates a group. The check then reads
        // Bert's copy of the chat, so it passes only once the text has reached him.
        field("Nachricht").performTextInput("Hallo ihr")
        tap("Senden")
        until {
            val group = Hub.openChat ?: ""
            me.others(group).sorted() == listOf("anna", "bert") &&
                bert.chat(group).getJSONArray("messages").let { it.getJSONObject(it.length() - 1).optString("text") } == "Hallo ihr"
        }
    }

    @Test fun settingsNameTogglesLockAndDevices() {
        // The device is reported as having a secure lock screen before the activity starts, so the
        // lock settings below run with a secured device.
        shadowOf(context.getSystemService(android.app.KeyguardManager::class.java)).setIsDeviceSecure(true)
        val (first, code) = Account.linkOpen(url)
        // acceptLink runs on its own thread. Meanwhile this thread polls every 50 ms until the
        // link state names the accepting user, which the server reports as empty until the request
        // is accepted. Only then does linkFinish add the "Tablet" device, and join waits for
        // acceptLink to end.
        val accept = Thread { me.acceptLink(code) }.apply { start() }
        while (Account.linkState(first, code).optString("username").isEmpty()) Thread.sleep(50)
        Account.linkFinish(File(context.filesDir, "zweit"), first, code, "Tablet", ByteArray(32) { 3 })
        accept.join()
        open()
        rule.onNodeWithContentDescription("Einstellungen").performClick()

        field("Vorname").performTextReplacement("Ida")
        field("Nachname").performTextReplacement("Muster")
        tap("Namen sichern")
        until { me.display("ich") == "Ida Muster" }
        shown("Ida Muster")
        tap("Mitteilungen")
        tap("Akku")
        scenario.onActivity { a ->
            assertEquals(setOf(ACTION_APP_NOTIFICATION_SETTINGS, ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS),
                setOf(shadowOf(a).nextStartedActivity.action, shadowOf(a).nextStartedActivity.action))
        }
        tap("Vorschau zeigen")
        until { Settings.preview(context) }
        tap("Lesebestätigungen senden")
        // One tap turns each of these off, so both start enabled.
        until { !me.readReceipts }
        tap("Tipp-Anzeige senden")
        until { !me.typingIndicator }
        tap("LiChat sperren")
        until { Settings.lock(context) }
        tap("Sofort")
        tap("Nach 5 Minuten")
        // The lock delay is kept in seconds: 5 minutes is 300.
        until { Settings.lockAfter(context) == 300 }

        shown("Abmelden")
        tap("Abmelden")
        tap("Wirklich abmelden?")
        // Signing out drops the linked tablet, so two devices become one. With no other device
        // left, the "Abmelden" entry disappears.
        until { me.myDevices().size == 1 }
        gone("Abmelden")
    }

    /**
     * A narrow 360 dp screen, on which the dialog header check below must still keep its three
     * parts apart.
     */
    @Config(qualifiers = "w360dp")
    @Test fun detailsRenameMembersMuteBlockAndLeave() {
        val anna = chatFrom(friend("anna", "Anna"), "Hallo")
        chatFrom(friend("bert", "Bert"), "Hi")
        chatFrom(friend("cara", "Cara"), "Hey")
        chatFrom(friend("dora", "Dora"), "Moin")
        val group = me.start(listOf("anna", "bert", "cara"))
        // The link in this message is tapped near the end of the test.
        me.send(group, "Los geht's: https://example.org/plan")
        // Opens straight into Anna's chat through the chat-id extra; tapping her name then opens
        // the details.
        open(anna)
        tap("Anna")
        tap("Anna blockieren")
        until { me.blocked.has("anna") }
        tap("Anna nicht mehr blockieren")
        until { !me.blocked.has("anna") }
        tap("Mitteilungen stummschalten")
        until { me.muted(anna) }

        // Two steps back, first by the text and then by the content description, lead to the list.
        // The group title is then tapped twice: from the list into the chat, and from there into
        // its details.
        tap("Zurück")
        rule.onNodeWithContentDescription("Zurück").performClick()
        tap(me.title(group))
        tap(me.title(group))
        field("Gruppenname").performTextReplacement("Team")
        field("Gruppenname").performImeAction()
        // friends[0] is Anna, so the new name must have reached another member, not just me.
        until { friends[0].title(group) == "Team" }

        val last = me.others(group).last()
        // The last "Entfernen" button removes one of the three members, leaving two.
        rule.onAllNodesWithText("Entfernen").onLast().performClick()
        until { me.others(group).size == 2 && last !in me.others(group) }
        tap("Personen hinzufügen")
        val (cancel, title, add) = listOf("Abbrechen", "Personen hinzufügen", "Hinzufügen").map { rule.onNodeWithText(it).fetchSemanticsNode().boundsInRoot }
        // At this width, Cancel, title and Add must sit left to right without overlapping.
        assertTrue(cancel.right <= title.left && title.right <= add.left)
        rule.onNodeWithContentDescription("Auswählen: dora").performClick()
        tap("Hinzufügen")
        until { "dora" in me.others(group) }
        tap("https://example.org/plan")
        // Tapping the link starts an activity with exactly that URL as its data.
        scenario.onActivity { assertEquals("https://example.org/plan", shadowOf(it).nextStartedActivity.dataString) }
        tap("Nur bei Erwähnung benachrichtigen")
        // Choosing notifications only on mention counts as muted for the account.
        until { me.muted(group) }
        tap("Unterhaltung verlassen")
        // friends[3] is Dora, the member added last. She must no longer see "ich" in the group,
        // while the left chat stays open on my side.
        until { me.chat(group).optBoolean("verlassen") && "ich" !in friends[3].others(group) && Hub.openChat == group }
        // The chat of a group I left offers no input.
        until { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }
}
