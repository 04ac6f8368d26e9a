/*
 * Exercises the Device binding directly, with packets passed from one device to another by hand
 * and no server in between. The first test follows one conversation through its whole life: start,
 * messages, a second device for bob, removal of that device and of a member, a key update, and
 * saving and loading. After every change, the safety code must match on all remaining devices. The
 * second test checks that reused key packages, strangers, corrupted input and wrong keys are
 * refused with the expected CoreException.
 */
package uniffi.lichat_core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class DeviceTest {
    /**
     * Asks for one key package; single() fails unless exactly one comes back.
     */
    private fun once(d: Device) = d.keyPackages(1u).single()

    /**
     * The cast fails the test if the packet is anything other than a message.
     */
    private fun message(to: Device, packet: ByteArray) = to.receive(packet) as Incoming.Message

    /**
     * Every given device must compute the same code for the conversation. The code is returned so
     * later steps can check that a membership change altered it.
     */
    private fun assertSameCode(conv: ByteArray, vararg ds: Device): ByteArray {
        val code = ds[0].safetyCode(conv)
        ds.forEach { assertArrayEquals(code, it.safetyCode(conv)) }
        return code
    }

    @Test
    fun groupStartsChatsChangesAndSurvivesSaving() {
        val alice = Device("alice")
        val bob = Device("bob")
        val carol = Device("carol")
        val started = alice.startConversation(listOf(once(bob), once(carol)))
        val conv = started.conversation
        assertArrayEquals(conv, bob.join(started.welcome))
        assertArrayEquals(conv, carol.join(started.welcome))
        assertEquals(listOf("alice", "bob", "carol"), carol.members(conv))

        val hello = alice.encrypt(conv, "Hallo".toByteArray())
        // conversationOf reads the conversation id from a packet without any device.
        assertArrayEquals(conv, conversationOf(hello))
        for (d in listOf(bob, carol)) {
            val m = message(d, hello)
            assertArrayEquals(conv, m.conversation)
            assertEquals("alice", m.sender)
            assertEquals("Hallo", m.payload.decodeToString())
        }
        assertEquals("bob", message(alice, bob.encrypt(conv, "Zurück".toByteArray())).sender)
        val before = assertSameCode(conv, alice, bob, carol)

        // A second device of bob joins with its reusable package; the others take the welcome as change.
        val bob2 = Device("bob")
        // bob2 joins with its last-resort package, which can be used more than once, unlike the
        // one-use packages from once.
        val added = alice.addMembers(conv, listOf(bob2.lastResortKeyPackage()))
        assertArrayEquals(conv, bob2.join(added.welcome))
        for (d in listOf(bob, carol)) assertEquals("alice", (d.receive(added.welcome) as Incoming.Changed).by)
        // bob2 shares the identity "bob", so the member names stay three while carol now sees two
        // device keys for bob.
        assertEquals(listOf("alice", "bob", "carol"), bob2.members(conv))
        assertEquals(2, carol.deviceKeys(conv, "bob").size)
        assertEquals("bob", message(carol, bob2.encrypt(conv, "Neu".toByteArray())).sender)
        val withBob2 = assertSameCode(conv, alice, bob, bob2, carol)
        assertFalse(before.contentEquals(withBob2))

        // bob removes his other device by its identity key. bob2 gets Removed and keeps no
        // conversation, while alice and carol get Changed.
        val dropDevice = bob.removeDevice(conv, bob2.identityKey())
        assertEquals("bob", (bob2.receive(dropDevice) as Incoming.Removed).by)
        for (d in listOf(alice, carol)) assertEquals("bob", (d.receive(dropDevice) as Incoming.Changed).by)
        // The keys are compared as lists because ByteArray equality compares references.
        assertEquals(listOf(bob.identityKey().toList()), alice.deviceKeys(conv, "bob").map { it.toList() })
        assertEquals(0, bob2.conversations().size)

        val dropCarol = alice.removeMembers(conv, listOf("carol"))
        val removed = carol.receive(dropCarol) as Incoming.Removed
        assertArrayEquals(conv, removed.conversation)
        assertEquals("alice", removed.by)
        assertEquals("alice", (bob.receive(dropCarol) as Incoming.Changed).by)
        assertEquals(listOf("alice", "bob"), bob.members(conv))
        val withoutCarol = assertSameCode(conv, alice, bob)
        assertFalse(withBob2.contentEquals(withoutCarol))
        // Once removed, carol no longer has the conversation, so encrypting in it throws
        // UnknownConversation.
        assertThrows(CoreException.UnknownConversation::class.java) { carol.encrypt(conv, ByteArray(1)) }

        // A key update reaches alice as a change made by bob, and both still agree on the safety
        // code.
        assertEquals("bob", (alice.receive(bob.updateKeys(conv)) as Incoming.Changed).by)
        assertSameCode(conv, alice, bob)

        val key = ByteArray(32) { it.toByte() }
        // The state sealed under a 32-byte key loads again with that key. The restored device
        // keeps its identity and the conversation, and can still write messages that bob decrypts.
        val restored = Device.load(alice.save(key), key)
        assertEquals("alice", restored.identity())
        assertArrayEquals(alice.identityKey(), restored.identityKey())
        assertArrayEquals(conv, restored.conversations().single())
        assertEquals("Wieder da", message(bob, restored.encrypt(conv, "Wieder da".toByteArray())).payload.decodeToString())
    }

    @Test
    fun refusesUsedPackagesStrangersBadInputAndWrongKeys() {
        val alice = Device("alice")
        val bob = Device("bob")
        val kp = once(bob)
        // keyPackageOwner reads the identity and signature key from a package without using it up.
        val owner = keyPackageOwner(kp)
        assertEquals("bob", owner.identity)
        assertArrayEquals(bob.identityKey(), owner.signatureKey)

        val first = alice.startConversation(listOf(kp))
        bob.join(first.welcome)
        val again = alice.startConversation(listOf(kp))
        // A welcome built from a one-use package that bob already spent is refused. The
        // last-resort package below can be joined with twice.
        assertThrows(CoreException.Refused::class.java) { bob.join(again.welcome) }
        val lastResort = bob.lastResortKeyPackage()
        repeat(2) { bob.join(alice.startConversation(listOf(lastResort)).welcome) }
        // A device the welcome was not made for cannot join with it.
        assertThrows(CoreException.Refused::class.java) { Device("carol").join(first.welcome) }

        val packet = alice.encrypt(first.conversation, "x".toByteArray())
        assertThrows(CoreException.UnknownConversation::class.java) { Device("carol").receive(packet) }
        assertThrows(CoreException.UnknownConversation::class.java) { alice.members(ByteArray(16)) }
        assertThrows(CoreException.Malformed::class.java) { conversationOf(byteArrayOf(1, 2, 3)) }
        // Changing one byte in the middle of the packet makes it malformed for bob. Since it is
        // not a key package either, both key-package calls throw InvalidKeyPackage.
        packet[packet.size / 2] = (packet[packet.size / 2] + 1).toByte()
        assertThrows(CoreException.Malformed::class.java) { bob.receive(packet) }
        assertThrows(CoreException.InvalidKeyPackage::class.java) { keyPackageOwner(packet) }
        assertThrows(CoreException.InvalidKeyPackage::class.java) { alice.startConversation(listOf(packet)) }

        val sealed = alice.save(byteArrayOf(1, 2, 3))
        // State saved under one key is refused under a key that differs in its last byte; a
        // one-byte input is rejected as malformed.
        assertThrows(CoreException.Refused::class.java) { Device.load(sealed, byteArrayOf(1, 2, 4)) }
        assertThrows(CoreException.Malformed::class.java) { Device.load(byteArrayOf(0), byteArrayOf(1, 2, 3)) }
    }
}
