/*
 * Mirrors a native struct in JNA: an unsigned 16-bit return value carried in a signed Short, so
 * values above 32767 read as negative, then the call status.
 */
package uniffi.lichat_core

import com.sun.jna.Structure

// The result UniffiForeignFutureCompleteU16 hands back: the return value and the call status.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultU16(
    @JvmField internal var `returnValue`: Short = 0.toShort(),
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * Passed and returned by copy through Structure.ByValue.
     */
    class UniffiByValue(
        `returnValue`: Short = 0.toShort(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultU16(`returnValue`,`callStatus`,), Structure.ByValue
}
