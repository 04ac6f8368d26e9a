/*
 * Reads and writes Incoming events inside a RustBuffer. Every variant begins with a conversation
 * byte array followed by a string; Message adds a payload byte array after them. read,
 * allocationSize and write must keep the same numbers and field order, or lifting would misread
 * later fields.
 */
package uniffi.lichat_core

import java.nio.ByteBuffer

// An i32 variant number (Changed 1, Message 2, Removed 3), then the variant's fields.
public object FfiConverterTypeIncoming : FfiConverterRustBuffer<Incoming>{
    override fun read(buf: ByteBuffer): Incoming {
        // Changed and Removed share one layout, so only their number tells them apart.
        return when(buf.getInt()) {
            1 -> Incoming.Changed(
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                )
            // Message fields are read as conversation, sender, then payload, matching the order
            // write uses.
            2 -> Incoming.Message(
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                FfiConverterByteArray.read(buf),
                )
            3 -> Incoming.Removed(
                FfiConverterByteArray.read(buf),
                FfiConverterString.read(buf),
                )
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }
    }

    /**
     * Each size is 4 bytes for the number plus each field's own estimate. The string parts are
     * upper bounds, so the sum can exceed what write produces.
     */
    override fun allocationSize(value: Incoming) = when(value) {
        is Incoming.Changed -> {
            4UL + FfiConverterByteArray.allocationSize(value.`conversation`) +
                FfiConverterString.allocationSize(value.`by`)
        }
        is Incoming.Message -> {
            4UL + FfiConverterByteArray.allocationSize(value.`conversation`) +
                FfiConverterString.allocationSize(value.`sender`) +
                FfiConverterByteArray.allocationSize(value.`payload`)
        }
        is Incoming.Removed -> {
            4UL + FfiConverterByteArray.allocationSize(value.`conversation`) +
                FfiConverterString.allocationSize(value.`by`)
        }
    }

    override fun write(value: Incoming, buf: ByteBuffer) {
        // The numbers written here are the ones read maps back: Changed 1, Message 2, Removed 3.
        when(value) {
            is Incoming.Changed -> {
                buf.putInt(1)
                FfiConverterByteArray.write(value.`conversation`, buf)
                FfiConverterString.write(value.`by`, buf)
            }
            is Incoming.Message -> {
                buf.putInt(2)
                FfiConverterByteArray.write(value.`conversation`, buf)
                FfiConverterString.write(value.`sender`, buf)
                FfiConverterByteArray.write(value.`payload`, buf)
            }
            is Incoming.Removed -> {
                buf.putInt(3)
                FfiConverterByteArray.write(value.`conversation`, buf)
                FfiConverterString.write(value.`by`, buf)
            }
        }
    }
}
