/*
 * Defines the sealed error type for core calls, whose companion lifts a Rust error buffer into one
 * of four subclasses through the core error converter.
 */
package uniffi.lichat_core

sealed class CoreException : kotlin.Exception() {
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<CoreException> {
        override fun lift(error_buf: RustBuffer.ByValue): CoreException = FfiConverterTypeCoreError.lift(error_buf)
    }

    class Malformed(val reason: String) : CoreException() {
        override val message
            get() = "reason=$reason"
    }

    class InvalidKeyPackage(val reason: String) : CoreException() {
        override val message
            get() = "reason=$reason"
    }

    /**
     * Carries no details, so its message is empty.
     */
    class UnknownConversation() : CoreException() {
        override val message
            get() = ""
    }

    class Refused(val reason: String) : CoreException() {
        override val message
            get() = "reason=$reason"
    }
}
