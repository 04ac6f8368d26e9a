/*
 * Adapts the JDK Cleaner to UniffiCleaner; the Cleaner runs each cleanUpTask at most once, after
 * its value becomes phantom reachable.
 */
package uniffi.lichat_core

import java.lang.ref.Cleaner

// Cleaner backed by java.lang.ref.Cleaner.
internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
