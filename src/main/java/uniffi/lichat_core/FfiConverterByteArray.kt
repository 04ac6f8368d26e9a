/*
 * Writes byte arrays into Rust buffers as a 4-byte length followed by the raw bytes, and reads
 * them back in the same layout.
 */
package uniffi.lichat_core

import java.nio.ByteBuffer

object FfiConverterByteArray: FfiConverterRustBuffer<kotlin.ByteArray> {
    override fun read(buf: ByteBuffer): kotlin.ByteArray {
        val len = buf.getInt()
        val byteArr = ByteArray(len)
        buf.get(byteArr)
        return byteArr
    }
    override fun allocationSize(value: kotlin.ByteArray): ULong {
        // A 3-byte array needs 7 bytes.
        return 4UL + value.size.toULong()
    }
    override fun write(value: kotlin.ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}
