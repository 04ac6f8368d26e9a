/*
 * Runs under Robolectric to check two device-bound helpers. Gif.withoutMetadata must strip
 * extension blocks yet leave a decodable image. KeyVault.Keystore must store a generated key only
 * in wrapped form in the account folder. The keystore test installs a stub AndroidKeyStore
 * provider before calling create or load.
 */
package io.github.dalnotor.lichat.core

import android.graphics.BitmapFactory
import lichat.stubs.keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidCoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Turns Ints into bytes so values above 127 can be written without a cast at each call.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test fun gifLosesMetadataAndStillDecodes() {
        // 1×1 GIF, palette red and blue, one frame of colour 0
        val head = "GIF89a".toByteArray() + b(1, 0, 1, 0, 0x80, 0, 0, 0xFF, 0, 0, 0, 0, 0xFF)
        val loop = b(0x21, 0xFF, 11) + "NETSCAPE2.0".toByteArray() + b(3, 1, 0, 0, 0)
        val comment = b(0x21, 0xFE, 5) + "hallo".toByteArray() + b(0)
        val xmp = b(0x21, 0xFF, 11) + "XMP DataXMP".toByteArray() + b(2, 1, 2, 0)
        val control = b(0x21, 0xF9, 4, 0, 0, 0, 0, 0)
        val text = control + b(0x21, 0x01, 12, 0, 0, 0, 0, 1, 0, 1, 0, 1, 1, 0, 1, 2, 0x68, 0x69, 0)
        val frame = control + b(0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0)
        // Comment, XMP and text blocks are mixed in with the blocks that must survive.
        val gif = head + comment + loop + xmp + text + frame + b(0x3B)

        val clean = Gif.withoutMetadata(gif)

        // Exactly the header, the loop block, the frame with its control block and the trailer
        // remain, in that order.
        assertArrayEquals(head + loop + frame + b(0x3B), clean)
        val bitmap = BitmapFactory.decodeByteArray(clean, 0, clean.size)
        // The frame still decodes to its first palette colour, red as the comment above states.
        assertEquals(0xFFFF0000.toInt(), bitmap.getPixel(0, 0))
    }

    @Test fun keyVaultKeepsTheKeyOnlyWrapped() {
        AndroidKeyStoreProvider.install()
        val folder = tmp.newFolder("konto")
        assertNull(KeyVault.Keystore.load(folder))

        val key = KeyVault.Keystore.create(folder)

        assertEquals(32, key.size)
        assertArrayEquals(key, KeyVault.Keystore.load(folder))
        val file = folder.listFiles()!!.single()
        // The stored file does not contain the raw key bytes anywhere.
        assertFalse(file.readBytes().hex().contains(key.hex()))
        // Changing one byte of the stored file makes load return null instead of a different key.
        file.writeBytes(file.readBytes().also { it[20] = (it[20] + 1).toByte() })
        assertNull(KeyVault.Keystore.load(folder))
    }
}
