package uniffi.lichat_core

// Turns the error buffer of a failed call into the exception thrown to the caller.
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
