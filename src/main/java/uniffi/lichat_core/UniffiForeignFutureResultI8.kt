/*
 * Mirrors a native struct in JNA: an 8-bit return value held in a Byte, then a call status, in
 * FieldOrder's order.
 */
package uniffi.lichat_core

import com.sun.jna.Structure

// The result UniffiForeignFutureCompleteI8 hands back: the return value and the call status.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI8(
    @JvmField internal var `returnValue`: Byte = 0.toByte(),
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * As a Structure.ByValue, this subclass travels by copy instead of by pointer.
     */
    class UniffiByValue(
        `returnValue`: Byte = 0.toByte(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI8(`returnValue`,`callStatus`,), Structure.ByValue
}
