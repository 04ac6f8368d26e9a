/*
 * Tests attachment sending between two accounts. A sender pushes photos, files, video, voice,
 * albums and view-once pictures through Media or sendAttachment, the receiver fetches them with
 * pump, and each test compares the receiver's bytes, message descriptions and attachment JSON
 * fields. Every test starts from pair(), which yields two accounts and their shared chat id. A
 * send on the first account shows on the second only after a pump. Media.send returns the sent
 * message JSON, whose "mid" and "anhang" let a test find the same message on the receiving side.
 */
package io.github.dalnotor.lichat.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import io.github.dalnotor.lichat.Media
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

class AccountMediaTest : AccountCase() {
    /**
     * Builds a real 64×48 PNG so the bytes decode as an image. Each call encodes again, and the
     * view-once test compares its attachment against the size of a second call.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test fun photoAndFileArriveWithTheSameBytes() {
        val (anna, bert, cid) = pair()
        val media = Media(ApplicationProvider.getApplicationContext())
        val photo = media.send(anna, cid, png(), "rot.png", "image/png", asFile = false, caption = "Rot")
        // Values cycle through 0 to 250, so a shifted, truncated or repeated chunk in transfer
        // would change the bytes compared below.
        val file = ByteArray(200_000) { (it % 251).toByte() }
        val sent = media.send(anna, cid, file, "daten.bin", "application/octet-stream", asFile = true, caption = "Daten")
        // Only Text news carry attachments, so other kinds returned by pump are dropped; the next
        // assertion expects them in send order.
        val got = pump(bert).filter { it.kind == News.Kind.Text }.map { it.attachment!! }
        assertEquals(listOf("bild", "datei"), got.map { it.getString("art") })
        assertEquals("Foto: Rot", describe(bert.findMessage(cid, photo.getString("mid"))!!))
        assertEquals("Datei: daten.bin: Daten", describe(bert.findMessage(cid, sent.getString("mid"))!!))
        // The photo is compared with the sender's own stored copy rather than the PNG it was
        // given, so the check does not depend on whether send keeps the image bytes unchanged.
        assertArrayEquals(anna.openAttachment(photo.getJSONObject("anhang")), bert.openAttachment(got[0]))
        assertArrayEquals(file, bert.openAttachment(got[1]))
        // The file is opened a second time to show that an ordinary file, unlike a view-once
        // picture, can be read again.
        assertArrayEquals(file, bert.openAttachment(got[1]))
    }

    @Test fun videoAndVoiceKeepCaptionAndSecret() {
        val (anna, bert, cid) = pair()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val media = Media(context)
        // The media library's part: one track whose single sample is a free box, copied as it is.
        val free = byteArrayOf(0, 0, 0, 16) + "free".toByteArray() + ByteArray(8) { it.toByte() }
        // ShadowMediaExtractor answers only for a registered data source, so each send needs its
        // track registered first, under the cache path whose suffix matches the file's extension.
        fun track(suffix: String, format: MediaFormat) =
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(context.cacheDir, "bereinigen-ein.$suffix").absolutePath), format, free)
        track("mp4", MediaFormat.createVideoFormat("video/avc", 16, 16))
        media.send(anna, cid, free, "film.mp4", "video/mp4", asFile = false, secret = true, caption = "Film")
        track("m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1))
        media.send(anna, cid, free, "ton.m4a", "audio/mp4", asFile = false, secret = true, caption = "Ton")
        val got = pump(bert).filter { it.kind == News.Kind.Text }
        assertEquals(listOf("Video: Film", "Sprachnachricht: Ton"), got.map { it.text })
        // optBoolean gives false when "geheim" is missing, so every received attachment must carry
        // the flag.
        assertTrue(got.all { it.attachment!!.optBoolean("geheim") })
        // The single sample comes back unchanged, since the free box is copied as it is.
        assertArrayEquals(free, bert.openAttachment(got[0].attachment!!))
    }

    @Test fun albumOfThreeComesWithItsLastPicture() {
        val (anna, bert, cid) = pair()
        val album = JSONObject().put("id", "urlaub")
        // defer = true holds these two pictures back, so the pump below must yield no Text news
        // until the third send, which has no defer.
        anna.sendAttachment(cid, byteArrayOf(1), "1.jpg", "image/jpeg", kind = "bild", album = album, defer = true)
        anna.sendAttachment(cid, byteArrayOf(2), "2.jpg", "image/jpeg", kind = "bild", album = album, defer = true)
        assertTrue(pump(bert).none { it.kind == News.Kind.Text })
        anna.sendAttachment(cid, byteArrayOf(3), "3.jpg", "image/jpeg", kind = "bild", album = album)
        val got = pump(bert).filter { it.kind == News.Kind.Text }
        // All three then arrive together and in send order.
        assertEquals(listOf("1.jpg", "2.jpg", "3.jpg"), got.map { it.attachment!!.getString("name") })
        val a = bert.chat(cid).getJSONArray("messages")
        // Every stored message in the receiver's chat keeps the album object with its id.
        assertEquals(List(3) { "urlaub" }, (0 until a.length()).map { a.getJSONObject(it).getJSONObject("album").getString("id") })
    }

    @Test fun voiceMessageCarriesItsWaveAndLength() {
        val (anna, bert, cid) = pair()
        // The wave has five more points than WAVE_MAX and the receiver sees it cut to WAVE_MAX,
        // while the length in seconds passes through exactly (delta 0.0).
        anna.sendAttachment(cid, byteArrayOf(1, 2), "s.m4a", "audio/mp4", kind = "sprache", wave = List(WAVE_MAX + 5) { it }, seconds = 2.5)
        val att = pump(bert).single { it.kind == News.Kind.Text }.attachment!!
        assertEquals(WAVE_MAX, att.getJSONArray("welle").length())
        assertEquals(2.5, att.getDouble("dauer"), 0.0)
    }

    @Test fun viewOnceOpensOnce() {
        val (anna, bert, cid) = pair()
        anna.sendAttachment(cid, png(), "x.jpg", "image/jpeg", kind = "bild", once = true)
        val att = pump(bert).single { it.kind == News.Kind.Text }.attachment!!
        // The description marks the picture as view-once before it is opened.
        assertEquals("Foto · Einmal-Ansicht", bert.chat(cid).getJSONArray("messages").getJSONObject(0).let(::describe))
        assertEquals(png().size, bert.openAttachment(att).size)
        // The second open throws LiChatException: a view-once attachment yields its bytes only
        // once.
        assertThrows(LiChatException::class.java) { bert.openAttachment(att) }
        // Reporting a screenshot gives the sender a System news on its next fetch.
        bert.reportScreenshot(anna.username, bert.chat(cid).getJSONArray("messages").getJSONObject(0).getString("mid"))
        assertTrue(pump(anna).any { it.kind == News.Kind.System })
    }

    @Test fun uploadCancelledAndTooLargeRefused() {
        val (anna, _, cid) = pair()
        // Cancels the newest message's upload from the change callback as soon as that message
        // appears in the sender's chat, so sendAttachment is interrupted while it runs.
        anna.onChange = {
            val a = anna.chat(cid).getJSONArray("messages")
            if (a.length() > 0) anna.cancelUpload(a.getJSONObject(a.length() - 1).getString("mid"))
        }
        // The cancelled upload surfaces as UploadCancelled and, as the next line checks, leaves no
        // message behind.
        assertThrows(UploadCancelled::class.java) { anna.sendAttachment(cid, ByteArray(300_000), "gross.bin", "application/octet-stream", kind = "datei") }
        assertEquals(0, anna.chat(cid).getJSONArray("messages").length())
        // One byte over ATTACHMENT_MAX is refused with a LiChatException whose message contains
        // "zu groß".
        val e = assertThrows(LiChatException::class.java) { anna.sendAttachment(cid, ByteArray(ATTACHMENT_MAX + 1), "riesig", "application/octet-stream", kind = "datei") }
        assertTrue(e.message!!.contains("zu groß"))
    }

    @Test fun contactPictureAndDraftPhotos() {
        val folder = tmp.newFolder()
        val key = key()
        // Registered directly into a known folder so the same account can be reopened from disk
        // further down.
        val anna = Account.register(folder, url, "", name("anna"), key, "", "")
        val bert = user("bert")
        anna.setContactPicture(bert.username, png())
        assertNotNull(anna.picture(bert.username))
        // Passing null clears the picture, after which picture returns null.
        anna.setContactPicture(bert.username, null)
        assertNull(anna.picture(bert.username))

        val cid = anna.chatWith(bert.username)
        // The first flag is once and the last is markedUp, as the assertions on the reopened draft
        // read them.
        anna.setDraftPhotos(cid, listOf(Account.DraftPhoto(byteArrayOf(7, 8), "Foto.jpg", "image/jpeg", true, false, false, true)))
        // A fresh Account on the same folder and key shows the drafts were written to disk, not
        // only held in memory.
        val back = Account(folder, key).draftPhotos(cid).single()
        assertArrayEquals(byteArrayOf(7, 8), back.bytes)
        assertTrue(back.once && back.markedUp)
        anna.setDraftPhotos(cid, emptyList())
        assertTrue(anna.draftPhotos(cid).isEmpty())
    }
}
