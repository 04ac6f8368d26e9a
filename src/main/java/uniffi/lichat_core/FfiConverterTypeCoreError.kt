/*
 * Reads and writes CoreException values inside a RustBuffer so errors can cross between native
 * code and Kotlin. read, allocationSize and write each switch over the same four variants. Their
 * numbers and field order must match one another and the layout the native side produces.
 */
package uniffi.lichat_core

import java.nio.ByteBuffer

// An i32 variant number (Malformed 1, InvalidKeyPackage 2, UnknownConversation 3, Refused 4),
// then the variant's fields.
public object FfiConverterTypeCoreError : FfiConverterRustBuffer<CoreException> {
    override fun read(buf: ByteBuffer): CoreException {
        // A variant number outside 1–4 throws rather than mapping to some default error.
        return when(buf.getInt()) {
            1 -> CoreException.Malformed(FfiConverterString.read(buf))
            2 -> CoreException.InvalidKeyPackage(FfiConverterString.read(buf))
            // UnknownConversation has no fields, so nothing is read after its number.
            3 -> CoreException.UnknownConversation()
            4 -> CoreException.Refused(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: CoreException): ULong {
        // This when is used as an expression with no else, so it must cover every CoreException
        // subclass. Each size is 4 bytes for the number plus the reason string's estimate, and
        // UnknownConversation needs only the 4.
        return when(value) {
            is CoreException.Malformed -> 4UL + FfiConverterString.allocationSize(value.reason)
            is CoreException.InvalidKeyPackage -> 4UL + FfiConverterString.allocationSize(value.reason)
            is CoreException.UnknownConversation -> 4UL
            is CoreException.Refused -> 4UL + FfiConverterString.allocationSize(value.reason)
        }
    }

    override fun write(value: CoreException, buf: ByteBuffer) {
        // Each branch writes its number first and then its reason, which is the order read
        // consumes them in.
        when(value) {
            is CoreException.Malformed -> {
                buf.putInt(1)
                FfiConverterString.write(value.reason, buf)
            }
            is CoreException.InvalidKeyPackage -> {
                buf.putInt(2)
                FfiConverterString.write(value.reason, buf)
            }
            is CoreException.UnknownConversation -> {
                buf.putInt(3)
            }
            is CoreException.Refused -> {
                buf.putInt(4)
                FfiConverterString.write(value.reason, buf)
            }
        }
    }
}
