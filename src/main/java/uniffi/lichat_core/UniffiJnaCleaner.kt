/*
 * Adapts JNA's cleaner to UniffiCleaner: register hands the object and task to JNA's cleaner and
 * wraps the returned handle, whose clean() runs the task now instead of after collection.
 */
package uniffi.lichat_core

// Cleaner backed by JNA's own cleaner, for runtimes without java.lang.ref.Cleaner.
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = com.sun.jna.internal.Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}

private class UniffiJnaCleanable(
    private val cleanable: com.sun.jna.internal.Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
