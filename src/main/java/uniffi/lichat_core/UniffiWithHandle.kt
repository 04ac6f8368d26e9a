package uniffi.lichat_core

/**
 * Marks the Device constructor that wraps a handle the native side already made.
 */
object UniffiWithHandle
