/*
 * Tests the markup editor on its own. Each test builds a PNG with a red left half and a blue right
 * half, then composes MarkupEditor with those bytes. It drives the editor's controls by their
 * German labels, presses "Fertig", and decodes the bytes that the editor passes to its third
 * callback.
 */
package io.github.dalnotor.lichat.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The markup editor on its own, as the staged-photo sheet opens it. */
@RunWith(AndroidJUnit4::class)
class MarkupTest {
    @get:Rule val rule = createComposeRule()

    /** A [width]×[height] PNG, red on the left half and blue on the right. */
    private fun halves(width: Int, height: Int): ByteArray {
        // eraseColor paints the whole bitmap blue first, so the loop below only has to paint the
        // left half red.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // width / 2 is integer division, so for width 40 columns 0–19 turn red and columns 20–39
        // stay blue; with an odd width the blue side gets the extra column.
        for (x in 0 until width / 2) for (y in 0 until height) bitmap.setPixel(x, y, Color.RED)
        // PNG is lossless, so the pure red and blue survive encoding; the quality argument has no
        // effect for PNG.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * The editor's second callback is left empty. done stays null unless the third callback fires,
     * so the !! calls fail the test if pressing "Fertig" produced no bytes.
     */
    private fun edit(bytes: ByteArray, steps: () -> Unit): Bitmap {
        var done: ByteArray? = null
        // A compose test rule accepts setContent only once per test, so each test calls edit
        // exactly once.
        rule.setContent { MarkupEditor(bytes, {}, { done = it }) }
        steps()
        rule.onNodeWithText("Fertig").performClick()
        // Lets the click and the callback it triggers finish before done is read.
        rule.waitForIdle()
        return BitmapFactory.decodeByteArray(done!!, 0, done!!.size)
    }

    @Test fun undoAfterManyTurnsStopsAtEightPictures() {
        val out = edit(halves(40, 20)) {
            repeat(10) { rule.onNodeWithText("Drehen").performScrollTo().performClick() }
            repeat(10) { rule.onNodeWithText("Rückgängig").performClick() }
        }
        // Eight steps back from ten turns leave two: the picture upside down, blue on the left.
        assertEquals(40, out.width)
        // Pixel (5, 10) lies in the left half of the 40×20 output. The thresholds allow small
        // colour shifts while still telling blue from red, and the width check rules out a
        // sideways result.
        assertTrue(Color.blue(out.getPixel(5, 10)) > 200 && Color.red(out.getPixel(5, 10)) < 60)
    }

    @Test fun aPanoramaCropsWithoutFailing() {
        val out = edit(halves(400, 30)) {
            rule.onNodeWithText("Zuschneiden").performScrollTo().performClick()
            rule.onNodeWithContentDescription("Foto zum Markieren").performTouchInput {
                // The drag starts 2 px inside the photo's left edge and ends at its centre, half
                // the displayed width inward.
                swipe(Offset(2f, centerY), center)
            }
        }
        // The height stays 30 while the width drops below 400, so only the horizontal extent was
        // cut.
        assertEquals(30, out.height)
        assertTrue(out.width < 400)
    }
}
