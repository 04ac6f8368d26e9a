/*
 * Drives MainActivity under Robolectric with the Compose test rule against a StubServer on a free
 * local port, finding nodes by their German texts and content descriptions. setUp starts the
 * server and clears shared state, each test launches the activity itself, and tearDown closes it,
 * clears Hub.account and stops the server. Camera and gallery answers are faked through the
 * activity's shadow: the next started request is read, and a result carrying a QR code image is
 * sent back. Accounts made by other() act as further users outside the app.
 */
package io.github.dalnotor.lichat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.KeyVault
import io.github.dalnotor.lichat.ui.QrCode
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.concurrent.thread
import lichat.server.StubServer
import lichat.stubs.keystore.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/** The app as MainActivity starts it, against the server stand-in: setup, linking, lock and the explanation. */
@RunWith(AndroidJUnit4::class)
class LiChatAppTest {
    /**
     * An empty rule launches nothing, so each test's own ActivityScenario provides the screen the
     * rule inspects.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: StubServer
    private lateinit var url: String
    /**
     * Each test assigns this when it launches the activity; tearDown closes it, so a test that
     * never assigns it fails there on the unset lateinit.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // Must come before any key store use, whether by the app or by registeredHere's
        // KeyVault.Keystore.create.
        AndroidKeyStoreProvider.install()
        // Port 0 leaves the choice of a free port to the system; url takes the chosen one from
        // server.port().
        server = StubServer.start(0)
        url = "http://127.0.0.1:${server.port()}"
        // Hub.account outlives a single test, so it is cleared here and again in tearDown to keep
        // accounts from carrying over between tests.
        Hub.account = null
        // Robolectric gives each test a new cache folder; FileProvider keeps the roots it found first.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After fun tearDown() {
        app.close()
        Hub.account = null
        server.stop()
    }

    private fun start() { app = ActivityScenario.launch(MainActivity::class.java) }
    /**
     * Another user, registered straight through Account rather than through the app, into its own
     * folder under filesDir with a fixed key of 32 sevens.
     */
    private fun other(name: String) = Account.register(File(context.filesDir, name), url, "", name, ByteArray(32) { 7 }, "", "")
    /**
     * Registers anna in the very folder the app reads through Hub.folder, so MainActivity starts
     * signed in and skips setup.
     */
    private fun registeredHere() = Hub.folder(context).let { Account.register(it, url, "", "anna", KeyVault.Keystore.create(it), "Anna", "") }
    /**
     * Requiring SetTextAction selects the editable field, not some other node that carries the
     * same description.
     */
    private fun field(label: String) = compose.onNode(hasContentDescription(label) and hasSetTextAction())
    /**
     * Collects the nodes where any Text entry passes match; tests use it both to wait for a text
     * and to check that it is absent.
     */
    private fun texts(match: (String) -> Boolean) = compose.onAllNodes(SemanticsMatcher("text") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { match(it.text) } == true }).fetchSemanticsNodes()
    /**
     * Needs an exact text match; waitUntil throws once 20 s pass without one, failing the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { texts { it == text }.isNotEmpty() }

    /**
     * Scrolls the node into view first, so buttons further down a scrolled screen can still be
     * clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun register(first: String) {
        field("Server").performTextInput(url)
        field("Vorname").performTextInput(first)
        click("Registrieren")
    }

    /**
     * Only the first name Anna is typed; the app proposes the username anna from it.
     */
    @Test fun registerLandsOnTheChatList() {
        start()
        register("Anna")
        waitFor("Nachrichten")
        assertEquals("anna", Hub.account!!.username)
    }

    @Test fun aDotTypedIntoTheUsernameStays() {
        start()
        field("Server").performTextInput(url)
        field("Vorname").performTextInput("Anna")
        // Replacing the proposal with a trailing dot and then typing on checks that the dot
        // survives, giving anna.b.
        field("Benutzername").performTextReplacement("anna.")
        field("Benutzername").performTextInput("b")
        click("Registrieren")
        waitFor("Nachrichten")
        assertEquals("anna.b", Hub.account!!.username)
    }

    @Test fun systemBackLeadsFromAPageBackToTheList() {
        registeredHere()
        // Marking the explanation as seen lets the app open straight onto the list.
        Settings.setExplained(context)
        start()
        compose.onNode(hasContentDescription("Einstellungen")).performClick()
        waitFor("Lesebestätigungen senden")
        // Back goes through the dispatcher on the main thread, as a system back gesture would.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Nachrichten")
        // Waiting for the settings text to vanish proves the page was left, not just hidden behind
        // the list.
        compose.waitUntil(5_000) { texts { it == "Lesebestätigungen senden" }.isEmpty() }
    }

    @Test fun aCameraPhotoIsStagedInTheOpenChat() {
        // chatWith returns the chat id, which the gespraech extra hands to MainActivity so that it
        // opens that chat directly.
        val cid = registeredHere().chatWith(other("bob").username)
        Settings.setExplained(context)
        // Granting the camera up front keeps a permission request from coming ahead of the capture
        // request that photograph expects.
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        app = ActivityScenario.launch(Intent(context, MainActivity::class.java).putExtra("gespraech", cid))
        compose.onNode(hasContentDescription("Anhang")).performClick()
        compose.onNodeWithText("Kamera").performClick()
        // Waits for idle so the capture request has been started before photograph reads it.
        compose.waitForIdle()
        photograph("Foto")
        // Succeeds once the attachment row labels the staged photo as the first attachment.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Anhang 1: Foto.jpg")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun thePickedPictureBecomesMine() {
        registeredHere()
        Settings.setExplained(context)
        start()
        compose.onNode(hasContentDescription("Einstellungen")).performClick()
        compose.onNode(hasContentDescription("Mein Bild ändern")).performClick()
        compose.waitForIdle()
        app.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val picked = Uri.parse("content://bilder/1")
            // Serves the JPEG of a QR code image as the content of the picked URI, so the app can
            // read it through the resolver.
            shadowOf(activity.contentResolver).registerInputStream(picked,
                ByteArrayOutputStream().also { QrCode.bitmap("Bild").compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray().inputStream())
            // Answers the request as a gallery would, with the picked URI as the intent's data.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        }
        // Reading the tree lets the main thread deliver the result of the background work.
        compose.waitUntil(20_000) { texts { false }.isEmpty() && Hub.account!!.picture("anna") != null }
    }

    @Test fun aTakenNameShowsTheFreeOnes() {
        // Taking anna first makes the app's proposal collide, so the app lists free alternatives
        // such as anna1.
        other("anna")
        start()
        register("Anna")
        waitFor("„anna“ ist schon vergeben. Frei wären:")
        click("anna1")
        field("Benutzername").assertTextEquals("anna1")
    }

    /** The camera app's part: writes a photo of [text]'s QR code where the scanner's request asks for it. */
    private fun photograph(text: String) = app.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Fails at once if the last request the activity started was not an image capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Writes the JPEG to the file that the URI's path names under cacheDir.
        File(activity.cacheDir, out.path!!).outputStream().use { QrCode.bitmap(text).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Reports RESULT_OK with an empty intent, as a camera that wrote to EXTRA_OUTPUT does.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent())
    }

    @Test fun aScannedInvitationFillsServerAndInvitation() {
        // Only the link of the pair is used; once scanned, it fills in both the server and bob's
        // invitation.
        val (link, _) = other("bob").newInvite()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        start()
        click("Einladung scannen …")
        compose.waitForIdle()
        photograph(link)
        waitFor("Einladung für $url")
        compose.onNode(hasContentDescription("Einladung")).assertDoesNotExist()
        field("Vorname").performTextInput("Carl")
        click("Registrieren")
        // Registered through bob's invitation, the app opens the chat with bob.
        waitFor("bob")
    }

    @Test fun theScannerAsksForTheCameraAndRefusesOtherCodes() {
        start()
        click("Einladung scannen …")
        compose.waitForIdle()
        app.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            // The scanner must ask for exactly the camera permission and nothing else.
            assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
            shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
            // The permission is granted before the callback, so a recheck also passes; 0 is
            // PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        }
        compose.waitForIdle()
        // A plain web link decodes as a QR code but is not an invitation.
        photograph("https://example.org/kein-lichat")
        waitFor("Das ist keine LiChat-Einladung.")
        field("Einladung").assertExists()
    }

    @Test fun aSecondDeviceLinksByCode() {
        val anna = other("anna")
        start()
        field("Server").performTextInput(url)
        click("Code anzeigen")
        // Codes show as two groups of four capital letters or digits joined by a hyphen, for
        // example AB12-CD34.
        val code = Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")
        compose.waitUntil(20_000) { texts { code.matches(it) }.isNotEmpty() }
        // A dismissed code's poll ends quietly, also while a new code is waited for.
        click("Abbrechen")
        click("Code anzeigen")
        compose.waitUntil(20_000) { texts { code.matches(it) }.isNotEmpty() }
        // Three seconds give the dismissed first code's poll time to end while the second code is
        // shown; no expiry message may appear.
        Thread.sleep(3_000)
        compose.waitForIdle()
        assertTrue(texts { it.startsWith("Abgelaufen") }.isEmpty())
        // Exactly one code must be on screen, the second one; single() fails if the dismissed code
        // lingers.
        val shown = texts { code.matches(it) }.single().config[SemanticsProperties.Text].single().text
        // Accepting runs on its own thread so the test can keep waiting on the app; join limits
        // that wait to 30 s.
        val accepting = thread { anna.acceptLink(shown) }
        waitFor("Nachrichten")
        accepting.join(30_000)
        assertEquals(2, anna.myDevices().size)
    }

    @Test fun aNewDeviceIsAddedByScanningItsCode() {
        registeredHere()
        Settings.setExplained(context)
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        start()
        compose.onNode(hasContentDescription("Einstellungen")).performClick()
        click("Gerät hinzufügen …")
        click("QR-Code scannen …")
        compose.waitForIdle()
        // Opens a link on the server the way a new device would; its code is what the app will
        // scan.
        val (link, code) = Account.linkOpen(url)
        val joining = thread {
            // Polls every 50 ms until the app's account has taken the link, which shows as a
            // username in the link state, then finishes the link as device Android.
            while (Account.linkState(link, code).optString("username").isEmpty()) Thread.sleep(50)
            Account.linkFinish(File(context.filesDir, "neu"), link, code, "Android", ByteArray(32) { 3 })
        }
        photograph(code)
        // The new device appears under the name passed to linkFinish.
        waitFor("Gerät (Android)")
        joining.join(10_000)
    }

    @Test fun myCodeOnTheScreenLetsOthersAddMe() {
        registeredHere()
        Settings.setExplained(context)
        start()
        compose.onNode(hasContentDescription("Neue Nachricht")).performClick()
        click("Mein Code")
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("QR-Code")).fetchSemanticsNodes().isNotEmpty() }
        var raw: String? = null
        app.onActivity { activity ->
            val view = activity.window.decorView
            // Renders the whole window into a bitmap, the way a photo of the screen would capture
            // it.
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            raw = QrCode.read(ByteArrayOutputStream().also { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        }
        // Decoding the on-screen code and adding it as bob must give anna, the account shown.
        assertEquals("anna", other("bob").addContactLink(raw!!))
    }

    @Test fun aScannedContactCodeOpensTheChat() {
        registeredHere()
        Settings.setExplained(context)
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        start()
        compose.onNode(hasContentDescription("Neue Nachricht")).performClick()
        click("QR-Code scannen …")
        compose.waitForIdle()
        photograph(other("bob").contactLink())
        waitFor("bob")
    }

    @Test fun theLockShowsTheLockScreenAndUnlocksWithTheDeviceCredential() {
        registeredHere()
        // With the lock on, the app starts on the lock screen behind a biometric prompt.
        Settings.setLock(context, true)
        Settings.setExplained(context)
        start()
        waitFor("LiChat ist gesperrt")
        assertTrue(AppLock.locked.value)
        // The prompt must accept the device credential, so a PIN or pattern can also unlock.
        assertTrue(ShadowBiometricPrompt.getCurrentPrompt()!!.allowedAuthenticators and DEVICE_CREDENTIAL != 0)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("Nachrichten")
        assertFalse(AppLock.locked.value)
    }

    @Test fun theExplanationAsksForNotifications() {
        registeredHere()
        start()
        waitFor("Nachrichten sofort erhalten")
        compose.onNodeWithText("Erlauben").performClick()
        compose.waitForIdle()
        // Erlauben must request POST_NOTIFICATIONS and also mark the explanation as seen.
        app.onActivity { assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        assertTrue(Settings.explained(context))
    }
}
