package uniffi.lichat_core

/**
 * Exception for internal errors reported by the Rust code.
 */
class InternalException(message: String) : Exception(message)
