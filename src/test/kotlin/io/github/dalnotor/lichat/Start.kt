package io.github.dalnotor.lichat

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import lichat.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Launcher, not a test: starts MainActivity in Robolectric as the app starts, types the server from the
 * setting lichat.server into the setup screen, and writes what the app shows to target/start.png.
 * mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dlichat.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreProvider.install()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        System.getProperty("lichat.server")?.let { compose.onAllNodes(hasSetTextAction())[0].performTextInput(it) }
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
