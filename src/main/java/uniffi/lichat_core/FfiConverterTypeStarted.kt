/*
 * Converts Started to and from a byte buffer as two byte-array fields, conversation then welcome;
 * read, write and allocationSize must keep that same order and field set.
 */
package uniffi.lichat_core

import java.nio.ByteBuffer

object FfiConverterTypeStarted : FfiConverterRustBuffer<Started> {
    override fun read(buf: ByteBuffer): Started {
        // The first read yields conversation and the second yields welcome.
        return Started(
            FfiConverterByteArray.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: Started) =
        (
            FfiConverterByteArray.allocationSize(value.conversation) +
                FfiConverterByteArray.allocationSize(value.welcome)
        )

    override fun write(value: Started, buf: ByteBuffer) {
        FfiConverterByteArray.write(value.conversation, buf)
        FfiConverterByteArray.write(value.welcome, buf)
    }
}
