/*
 * Drives MainActivity's chat screen through Compose semantics while a second account on the stub
 * server sends, reacts and reads on the other side. The local account is registered through Relay,
 * a loopback forwarder whose down flag cuts its connections, so a test can make sending fail and
 * then recover; the other account talks to the server directly. The until helper is the
 * synchronisation point: it fetches for both accounts, signals Hub, and reruns its check until it
 * holds or ten seconds pass. Other helpers find bubbles by text, open their long-press menus,
 * type, and read screen pixels to see which picture a bubble draws.
 */
package io.github.dalnotor.lichat.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.dalnotor.lichat.Hub
import io.github.dalnotor.lichat.MainActivity
import io.github.dalnotor.lichat.Settings
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.AccountCase
import io.github.dalnotor.lichat.core.EFFECTS
import io.github.dalnotor.lichat.core.Pictures
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.Config

/** The chat page from MainActivity, with Anna sending from a second account on the server stand-in. */
class ChatScreenTest : AccountCase() {
    /**
     * An empty rule, since each test launches the activity itself through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Forwards to the stub server's port; only the account registered through it is cut off when
     * it goes down.
     */
    private val relay = Relay(stub.port())
    private lateinit var me: Account
    private lateinit var anna: Account
    private lateinit var cid: String
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Passes my connections on to the server until [down]; then refuses them and drops open ones. */
    class Relay(target: Int) {
        private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        // Both ends of each forwarded connection. The list is guarded by its own lock because the
        // accept thread and the down setter touch it from different threads.
        private val open = mutableListOf<Socket>()
        val port get() = socket.localPort
        // Setting it true also closes and forgets every open forwarded socket, which ends their
        // copy threads; setting it false only lets new connections through again.
        var down = false
            set(value) { field = value; if (value) synchronized(open) { open.forEach { it.close() }; open.clear() } }
        init {
            thread(isDaemon = true) {
                // Any failure, including accept throwing once the socket is closed, is swallowed,
                // and the isClosed check then ends the loop.
                while (!socket.isClosed) runCatching {
                    val a = socket.accept()
                    // While down, a new connection is accepted and closed at once rather than left
                    // waiting.
                    if (down) { a.close(); return@runCatching }
                    val b = Socket("127.0.0.1", target)
                    synchronized(open) { open += a; open += b }
                    // One copy thread runs per direction. When a direction's input ends or fails,
                    // its output socket is closed, which makes the opposite copy fail and close
                    // the other socket too.
                    for ((i, o) in listOf(a to b, b to a)) thread(isDaemon = true) {
                        runCatching { i.getInputStream().copyTo(o.getOutputStream()) }; runCatching { o.close() }
                    }
                }
            }
        }

        // Stops the accept loop; tearDown calls it after each test.
        fun close() = socket.close()
    }

    @Before fun setUp() {
        Settings.setExplained(context)
        // The own account lives in Hub's folder and reaches the server through the relay; the
        // activity takes it from Hub.account.
        me = Account.register(Hub.folder(context), "http://127.0.0.1:${relay.port}", "", name("ich"), key(), "Ich", "")
        anna = user("anna")
        Hub.account = me
        // The other account opens the chat, and the own account fetches once so the chat is
        // present before the screen opens.
        cid = anna.chatWith(me.username)
        me.fetch(0)
    }

    @After fun tearDown() {
        // A test that fails before opening the screen leaves scenario uninitialised.
        if (::scenario.isInitialized) scenario.close()
        Hub.account = null
        relay.close()
    }

    private fun open(chat: String = cid) {
        // The extra names the chat to open.
        scenario = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("gespraech", chat))
    }

    /** Waits until [check] holds, fetching for both sides in between. */
    private fun until(check: () -> Boolean) = rule.waitUntil(10_000) {
        // Fetch errors are ignored, as happens while the relay is down, and a check that throws
        // counts as not yet true. Hub.changed lets the screen pick up what was fetched.
        runCatching { pump(me, anna) }; Hub.changed(); runCatching(check).getOrDefault(false)
    }

    /**
     * The newest message in the other account's view.
     */
    private fun annaLast(): JSONObject = anna.chat(cid).getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }
    private fun annaGot(text: String) = until { annaLast().optString("text") == text }
    /**
     * Waits for at least one node with the text, or containing it when substring is set.
     */
    private fun shown(text: String, substring: Boolean = false) = until { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun menu(text: String, entry: String) {
        rule.onNodeWithText(text).performTouchInput { longClick() }
        rule.onNodeWithText(entry).performClick()
    }
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)
    private fun sendMenu(entry: String) {
        rule.onNodeWithContentDescription("Senden").performTouchInput { longClick() }
        rule.onNodeWithText(entry).performClick()
    }
    /**
     * A 32×32 JPEG filled with one colour, red by default, so a bubble's picture can be told apart
     * by pixel.
     */
    private fun jpeg(color: Long = 0xFFFF0000) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()
    /**
     * Loose thresholds allow for colour shifts from JPEG compression and scaling.
     */
    private fun red(pixel: Int) = Color.red(pixel) > 200 && Color.blue(pixel) < 60
    private fun blue(pixel: Int) = Color.blue(pixel) > 200 && Color.red(pixel) < 60
    /**
     * Left edge in root coordinates, used to compare bubble alignment.
     */
    private fun left(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.left
    /** Lets a tap's double-tap wait run out, then checks [check] for a while. */
    private fun nothingOpensWhile(check: () -> Boolean) {
        // 500 ms on the compose clock passes any double-tap wait; then the check must hold in each
        // of 15 rounds about 100 ms apart.
        rule.mainClock.advanceTimeBy(500)
        repeat(15) { Thread.sleep(100); rule.waitForIdle(); assertTrue(check()) }
    }

    /** The colour drawn 100 dp into the bubble captioned [text], inside its picture. */
    private fun pictureIn(text: String): Int {
        // Window coordinates match the decor view's bitmap, so the sampled pixel lines up with the
        // node.
        val at = rule.onNodeWithText(text).fetchSemanticsNode().boundsInWindow
        var pixel = 0
        // onActivity runs the block on the main thread and returns after it, so pixel is set
        // before it is returned.
        scenario.onActivity { a ->
            val view = a.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // 100 dp is converted with the screen density: at density 2 the sample point lies 200
            // px below the top of the caption node, at its horizontal centre.
            pixel = bitmap.getPixel(at.center.x.toInt(), (at.top + 100 * rule.density.density).toInt())
        }
        return pixel
    }

    /**
     * Walks one message through reply, reaction, edit with history, unsend, star and forward,
     * checking each change in the other account's stored copy.
     */
    @Test fun textRepliesReactionsEditsUnsendStarAndForward() {
        open()
        val hallo = anna.send(cid, "Hallo").optString("mid")
        shown("Hallo")

        menu("Hallo", "Antworten")
        type("Hi")
        rule.onNodeWithContentDescription("Senden").performClick()
        annaGot("Hi")
        // The reply carries the original message's mid under "antwort".
        assertEquals(hallo, annaLast().getJSONObject("antwort").optString("mid"))

        rule.onNodeWithText("Hallo").performTouchInput { longClick() }
        rule.onNodeWithContentDescription("👍").performClick()
        // Reactions are stored per username.
        until { anna.findMessage(cid, hallo)!!.getJSONObject("reaktionen").optString(me.username) == "👍" }

        menu("Hi", "Bearbeiten")
        rule.onNode(hasSetTextAction()).performTextReplacement("Hi du")
        rule.onNodeWithContentDescription("Senden").performClick()
        until { annaLast().optString("text") == "Hi du" && annaLast().has("bearbeitet") }
        shown("Bearbeitet")
        // Tapping the edited marker shows the earlier text again.
        rule.onNodeWithText("Bearbeitet").performClick()
        shown("Hi")

        menu("Hi du", "Widerrufen")
        shown("Du hast eine Nachricht widerrufen.")
        until { annaLast().optBoolean("zurueckgerufen") }

        menu("Hallo", "Markieren")
        shown("★ Markiert")
        // The bubble lines up with the lines beside it.
        assertEquals(left("★ Markiert"), left("Hallo"), 1f)
        menu("Hallo", "Weiterleiten …")
        rule.onAllNodesWithText(me.title(cid)).onLast().performClick()
        shown("↪ Weitergeleitet")
        until { annaLast().optBoolean("weitergeleitet") && annaLast().optString("text") == "Hallo" }
    }

    /**
     * Covers the calculator chip, silent send, scheduled send and a send with an effect, each
     * chosen from the send button's long-press menu.
     */
    @Test fun calculatedSilentScheduledAndEffectSends() {
        open()
        type("Leise 2+3 =")
        // Tapping the suggested result appends it, giving "Leise 2+3 = 5".
        rule.onNodeWithText("= 5").performClick()
        sendMenu("Lautlos senden")
        annaGot("Leise 2+3 = 5")
        assertTrue(annaLast().optBoolean("lautlos"))

        type("Später")
        sendMenu("Später senden …")
        rule.onNodeWithText("In einer Stunde").performClick()
        shown("Geplant für", substring = true)
        // A scheduled message is checked in the own chat, where it is held with a "faellig" entry.
        assertTrue(me.chat(cid).getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }.has("faellig"))

        type("Knall")
        sendMenu("Mit Effekt senden …")
        rule.onNodeWithContentDescription("Mit ${EFFECTS["knall"]} senden").performClick()
        annaGot("Knall")
        assertEquals("knall", annaLast().optString("effekt"))
        // Waits until the screen has played the effect for this message's mid.
        until { annaLast().optString("mid") in Effects.played }
    }

    /**
     * Sends a staged draft photo, opens a view-once picture, shows the typing notice, and retries
     * a send that failed while the relay was down.
     */
    @Test fun stagedAndViewOncePhotosTypingAndRetry() {
        val photo = jpeg()
        // Staged before the screen opens, so it shows in the composer as attachment 1.
        me.setDraftPhotos(cid, listOf(Account.DraftPhoto(photo, "Foto.jpg", "image/jpeg", false, false, false, false)))
        open()
        until { rule.onAllNodesWithContentDescription("Anhang 1: Foto.jpg").fetchSemanticsNodes().isNotEmpty() }
        // A tap on the thumbnail opens it; only the small button would remove it.
        rule.onNodeWithContentDescription("Anhang 1: Foto.jpg").performClick()
        rule.onNodeWithText("Fertig").performClick()
        rule.onNodeWithContentDescription("Senden").performClick()
        until { annaLast().optJSONObject("anhang")?.optString("art") == "bild" }
        val bytes = anna.openAttachment(annaLast().getJSONObject("anhang"))
        // The received bytes still decode as an image.
        assertNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))

        anna.sendAttachment(cid, photo, "Foto.jpg", "image/jpeg", "bild", Pictures.photo(photo).second, once = true)
        shown("Foto · Einmal-Ansicht")
        // A long press opens the menu and leaves the picture unopened, before and after the tap that opens it.
        menu("Foto · Einmal-Ansicht", "Markieren")
        shown("★ Markiert")
        rule.onNodeWithText("Foto · Einmal-Ansicht").performClick()
        until { rule.onAllNodesWithContentDescription("Foto zur einmaligen Ansicht").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Schließen").performClick()
        // After the viewer closes, the bubble shows as opened.
        shown("Geöffnet")
        menu("Geöffnet", "Markierung entfernen")
        until { rule.onAllNodesWithText("★ Markiert").fetchSemanticsNodes().isEmpty() }

        anna.typing(cid)
        until { rule.onAllNodesWithContentDescription("tippt", substring = true).fetchSemanticsNodes().isNotEmpty() }

        // With the relay down the own account cannot reach the server, so the send fails and the
        // bubble offers a retry.
        relay.down = true
        type("Nochmal")
        rule.onNodeWithContentDescription("Senden").performClick()
        shown("Nicht gesendet – tippen zum Wiederholen")
        relay.down = false
        // With the relay back, tapping the failed bubble sends it again.
        rule.onNodeWithText("Nicht gesendet – tippen zum Wiederholen").performClick()
        annaGot("Nochmal")
    }

    @Test fun aViewOncePhotoListedInTheDetailsOpensInTheOnceViewer() {
        open()
        anna.sendAttachment(cid, jpeg(), "Foto.jpg", "image/jpeg", "bild", once = true)
        shown("Foto · Einmal-Ansicht")
        rule.onNodeWithText(me.title(cid)).performClick()
        // The details page lists the picture by file name; performScrollTo brings the entry into
        // view before the tap.
        rule.onNodeWithText("Foto.jpg").performScrollTo().performClick()
        until { rule.onAllNodesWithContentDescription("Foto zur einmaligen Ansicht").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * A fixed screen size keeps the sampled pixel positions inside the bubbles.
     */
    @Config(qualifiers = "w360dp-h800dp")
    @Test fun eachBubbleKeepsItsOwnPictureAsMessagesComeIn() {
        open()
        anna.sendAttachment(cid, jpeg(), "Rot.jpg", "image/jpeg", "bild", caption = "Erstes")
        anna.send(cid, "eins")
        anna.send(cid, "zwei")
        anna.sendAttachment(cid, jpeg(0xFF0000FF), "Blau.jpg", "image/jpeg", "bild", caption = "Zweites")
        // Both pictures must show their own colour before more messages arrive.
        until { blue(pictureIn("Zweites")) && red(pictureIn("Erstes")) }
        for (text in listOf("drei", "vier", "fünf")) anna.send(cid, text)
        shown("fünf")
        // After three more messages shift the list, the second picture is still blue.
        until { blue(pictureIn("Zweites")) }
    }

    @Test fun viewOnceAndHiddenPicturesStayCovered() {
        val photo = jpeg()
        // Four drafts: the fourth constructor argument marks Einmal as view-once and the fifth
        // marks Verborgen as hidden.
        me.setDraftPhotos(cid, listOf("A", "B", "Einmal", "Verborgen").map {
            Account.DraftPhoto(photo, "$it.jpg", "image/jpeg", it == "Einmal", it == "Verborgen", false, false)
        })
        open()
        until { rule.onAllNodesWithContentDescription("Anhang 4: Verborgen.jpg").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Senden").performClick()
        // Staged together, the two plain pictures form an album; the view-once and the hidden one stay out of it, covered.
        shown("Foto · Einmal-Ansicht")
        until { rule.onAllNodesWithContentDescription("Verdecktes Foto – tippen zum Ansehen").fetchSemanticsNodes().isNotEmpty() }
        // All four pictures arrive as separate messages.
        until { anna.chat(cid).getJSONArray("messages").length() == 4 }
        val albums = anna.chat(cid).getJSONArray("messages").let { a -> List(a.length()) { a.getJSONObject(it).has("album") } }
        // Only the first two, the plain pictures, carry an album.
        assertEquals(listOf(true, true, false, false), albums)

        // Revealed, a hidden picture opens in no viewer that would outlast the reveal.
        val hidden = rule.onNodeWithContentDescription("Verdecktes Foto – tippen zum Ansehen")
        val center = hidden.fetchSemanticsNode().boundsInRoot.center
        // Tapping reveals the picture, and its cover disappears.
        hidden.performClick()
        until { rule.onAllNodesWithContentDescription("Verdecktes Foto – tippen zum Ansehen").fetchSemanticsNodes().isEmpty() }
        // A second tap at the same spot must open no viewer.
        rule.onRoot().performTouchInput { click(center) }
        nothingOpensWhile { rule.onAllNodesWithContentDescription("Schließen").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aChatIWasRemovedFromShowsItOnceAndOffersNoInput() {
        // The own account is added to a group and then removed from it before the screen opens.
        val group = anna.start(listOf(me.username, user("bert").username))
        // The own account fetches here so it knows the group before the removal.
        me.fetch(0)
        anna.remove(group, listOf(me.username))
        open(group)
        val notice = "${anna.username} hat dich aus der Unterhaltung entfernt."
        shown(notice)
        // The removal notice appears exactly once.
        assertEquals(1, rule.onAllNodesWithText(notice).fetchSemanticsNodes().size)
        // No text field is left, so the removed member cannot write.
        assertTrue(rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }
}
