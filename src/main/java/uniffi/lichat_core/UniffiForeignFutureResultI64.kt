/*
 * Mirrors a native struct in JNA: a 64-bit return value held in a Long, then a call status, in
 * FieldOrder's order.
 */
package uniffi.lichat_core

import com.sun.jna.Structure

// The result UniffiForeignFutureCompleteI64 hands back: the return value and the call status.
@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureResultI64(
    @JvmField internal var `returnValue`: Long = 0.toLong(),
    @JvmField internal var `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    /**
     * The ByValue marker makes JNA copy this struct into and out of calls.
     */
    class UniffiByValue(
        `returnValue`: Long = 0.toLong(),
        `callStatus`: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureResultI64(`returnValue`,`callStatus`,), Structure.ByValue
}
