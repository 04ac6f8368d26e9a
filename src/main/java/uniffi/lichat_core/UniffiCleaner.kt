/*
 * Registers a cleanup task against an object, returning a Cleanable that runs it.
 */
package uniffi.lichat_core

interface UniffiCleaner {
    interface Cleanable {
        fun clean()
    }

    fun register(value: Any, cleanUpTask: Runnable): Cleanable

    companion object
}
