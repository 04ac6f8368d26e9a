/*
 * Lowers a List<ByteArray> into buffer form and lifts it back, handing each element to
 * FfiConverterByteArray.
 */
package uniffi.lichat_core

import java.nio.ByteBuffer

// A list is an i32 count followed by its items.
public object FfiConverterSequenceByteArray: FfiConverterRustBuffer<List<kotlin.ByteArray>> {
    override fun read(buf: ByteBuffer): List<kotlin.ByteArray> {
        val len = buf.getInt()
        // Elements are read in order, each consuming its own bytes from buf before the next
        // begins.
        return List<kotlin.ByteArray>(len) {
            FfiConverterByteArray.read(buf)
        }
    }

    override fun allocationSize(value: List<kotlin.ByteArray>): ULong {
        val sizeForLength = 4UL
        // The total is the sum of each element's own size, so an empty list needs only the 4 bytes
        // of its count.
        val sizeForItems = value.map { FfiConverterByteArray.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<kotlin.ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterByteArray.write(it, buf)
        }
    }
}
