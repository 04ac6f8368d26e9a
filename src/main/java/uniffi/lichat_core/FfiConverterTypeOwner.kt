/*
 * Converts an Owner record to and from buffer form as its identity string followed by its
 * signature key bytes. There is no variant number, since a record has only one shape.
 */
package uniffi.lichat_core

import java.nio.ByteBuffer

public object FfiConverterTypeOwner: FfiConverterRustBuffer<Owner> {
    /**
     * Fields are read in the same order write puts them: identity, then signature key.
     */
    override fun read(buf: ByteBuffer): Owner {
        return Owner(
            FfiConverterString.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * The size is the sum of both field estimates, with nothing extra for a tag or count.
     */
    override fun allocationSize(value: Owner) = (
            FfiConverterString.allocationSize(value.`identity`) +
            FfiConverterByteArray.allocationSize(value.`signatureKey`)
    )

    override fun write(value: Owner, buf: ByteBuffer) {
            FfiConverterString.write(value.`identity`, buf)
            FfiConverterByteArray.write(value.`signatureKey`, buf)
    }
}
