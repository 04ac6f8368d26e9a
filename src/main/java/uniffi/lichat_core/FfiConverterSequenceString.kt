/*
 * Lowers a List<String> into buffer form and lifts it back, handing each element to
 * FfiConverterString.
 */
package uniffi.lichat_core

import java.nio.ByteBuffer

// A list is an i32 count followed by its items.
public object FfiConverterSequenceString: FfiConverterRustBuffer<List<kotlin.String>> {
    override fun read(buf: ByteBuffer): List<kotlin.String> {
        val len = buf.getInt()
        return List<kotlin.String>(len) {
            FfiConverterString.read(buf)
        }
    }

    override fun allocationSize(value: List<kotlin.String>): ULong {
        val sizeForLength = 4UL
        // Each string adds FfiConverterString's upper-bound estimate, so the total can exceed what
        // write produces. For example, two one-character strings give 4 + 2×(4+3) = 18 bytes.
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<kotlin.String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.iterator().forEach {
            FfiConverterString.write(it, buf)
        }
    }
}
