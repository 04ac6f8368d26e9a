/*
 * Wraps a native chat-core object, addressed by a Long handle, behind the Kotlin DeviceInterface.
 * Every instance method goes through callWithHandle. That function pins the object by raising
 * callCounter, passes a cloned handle to a UniffiLib function with arguments lowered by
 * FfiConverter types, then drops the count, and the raw result is lifted back into Kotlin types.
 * The counter starts at 1 for the owner. destroy or close removes that 1, and whichever decrement
 * reaches zero runs the cleanable, which frees the native object through UniffiCleanAction.
 * Fallible calls throw CoreException through CoreException.ErrorHandler.
 */
package uniffi.lichat_core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

open class Device: Disposable, AutoCloseable, DeviceInterface {

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // Registers the free action with the shared cleaner, so the native object is also released
        // if this wrapper becomes unreachable without destroy being called.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
    * @suppress
    * This constructor can be used to instantiate a fake object. Any
    * attempt to actually use an object constructed this way will fail as there is no
    * connected Rust object.
    */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake: uniffiCloneHandle rejects it, UniffiCleanAction skips
        // freeing, and the null cleanable turns every clean call into a no-op.
        this.handle = 0L
        this.cleanable = null
    }

    /**
     * If the native constructor reports an error, uniffiRustCallWithError throws before the
     * delegated constructor runs, so no handle is stored and nothing is registered with the
     * cleaner.
     */
    constructor(`identity`: kotlin.String) :
        this(UniffiWithHandle, 
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_constructor_device_new(FfiConverterString.lower(`identity`),_status)
}
    )

    /**
     * @suppress
     */
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    // This object assumes the pointer is a valid pointer to a Rust object
    // and that pointer will remain valid until the object is destroyed
    protected val handle: Long
    /**
     * Null only for objects built with NoHandle.
     */
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Holds 1 for the owner's reference plus 1 per call in flight. Example: destroy runs during
     * one call, so the counter goes 2 to 1 and nothing is freed; when the call ends it goes 1 to 0
     * and the object is freed.
     */
    private val callCounter = AtomicLong(1)

    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement aligns with the AtomicLong initializer in our constructor.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reaching zero here means no call was in flight; otherwise the last finishing
                // call in callWithHandle does the free.
                cleanable?.clean()
            }
        }
    }

    /**
     * Lets the object be used in a `use {}` block; repeat calls do nothing because destroy's
     * compareAndSet succeeds only once.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun<R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads the counter fresh on each retry, because another thread may have changed it
            // since the failed compareAndSet.
            val c = this.callCounter.get()
            // Zero means the owner's count is gone and the native object is freed or being freed,
            // so no handle may be used.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment past Long.MAX_VALUE rather than wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block gets a cloned handle from the native side, not the stored handle. The
            // result is returned before the finally block releases the pin.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in progress, this decrement is the one that
                // reaches zero and frees the object.
                cleanable?.clean()
            }
        }
    }

    // A nested (static) class, so the cleanable's action does not capture `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // Freeing a zero handle would pass an invalid handle to the native side.
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return;
            }
            uniffiRustCall() { status ->
                UniffiLib.uniffi_lichat_core_fn_free_device(handle, status)
            }
        }
    }

    /**
    * @suppress
    */
    fun uniffiCloneHandle(): Long {
        // Fake objects have no native object to clone.
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_lichat_core_fn_clone_device(handle, status)
        }
    }

    
    /**
     * Every method below follows the same shape. callWithHandle supplies `it`, the native function
     * returns a raw value, and the `.let` lifts it after callWithHandle has already released the
     * counter.
     */
    @Throws(CoreException::class)override fun `addMembers`(`conversation`: kotlin.ByteArray, `keyPackages`: List<kotlin.ByteArray>): Started =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_add_members(it, FfiConverterByteArray.lower(`conversation`),FfiConverterSequenceByteArray.lower(`keyPackages`),_status)
}
    }.let {
        FfiConverterTypeStarted.lift(it)
    }
    
    
    /**
     * Uses uniffiRustCall without an error handler, so no CoreException is declared; identity and
     * identityKey below work the same way.
     */
    override fun `conversations`(): List<kotlin.ByteArray> =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_conversations(it, _status)
}
    }.let {
        FfiConverterSequenceByteArray.lift(it)
    }
    
    
    /**
     * Both the byte array and the String are lowered before the native call; each returned element
     * is lifted as a ByteArray.
     */
    @Throws(CoreException::class)override fun `deviceKeys`(`conversation`: kotlin.ByteArray, `identity`: kotlin.String): List<kotlin.ByteArray> =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_device_keys(it, FfiConverterByteArray.lower(`conversation`),FfiConverterString.lower(`identity`),_status)
}
    }.let {
        FfiConverterSequenceByteArray.lift(it)
    }
    
    
    /**
     * Returns whatever bytes the native encrypt call produces; a native error becomes a
     * CoreException instead of a result.
     */
    @Throws(CoreException::class)override fun `encrypt`(`conversation`: kotlin.ByteArray, `payload`: kotlin.ByteArray): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_encrypt(it, FfiConverterByteArray.lower(`conversation`),FfiConverterByteArray.lower(`payload`),_status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    override fun `identity`(): kotlin.String =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_identity(it, _status)
}
    }.let {
        FfiConverterString.lift(it)
    }
    
    
    override fun `identityKey`(): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_identity_key(it, _status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    /**
     * Takes a single byte array and lifts the returned bytes; failure surfaces only as
     * CoreException.
     */
    @Throws(CoreException::class)override fun `join`(`welcome`: kotlin.ByteArray): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_join(it, FfiConverterByteArray.lower(`welcome`),_status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    /**
     * The unsigned count crosses the boundary through FfiConverterUInt, so negative values cannot
     * be expressed.
     */
    @Throws(CoreException::class)override fun `keyPackages`(`count`: kotlin.UInt): List<kotlin.ByteArray> =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_key_packages(it, FfiConverterUInt.lower(`count`),_status)
}
    }.let {
        FfiConverterSequenceByteArray.lift(it)
    }
    
    
    @Throws(CoreException::class)override fun `lastResortKeyPackage`(): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_last_resort_key_package(it, _status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    /**
     * Unlike the byte-array lists elsewhere, members are lifted as Strings.
     */
    @Throws(CoreException::class)override fun `members`(`conversation`: kotlin.ByteArray): List<kotlin.String> =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_members(it, FfiConverterByteArray.lower(`conversation`),_status)
}
    }.let {
        FfiConverterSequenceString.lift(it)
    }
    
    
    /**
     * The result is lifted through FfiConverterTypeIncoming.
     */
    @Throws(CoreException::class)override fun `receive`(`data`: kotlin.ByteArray): Incoming =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_receive(it, FfiConverterByteArray.lower(`data`),_status)
}
    }.let {
        FfiConverterTypeIncoming.lift(it)
    }
    
    
    @Throws(CoreException::class)override fun `removeDevice`(`conversation`: kotlin.ByteArray, `signatureKey`: kotlin.ByteArray): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_remove_device(it, FfiConverterByteArray.lower(`conversation`),FfiConverterByteArray.lower(`signatureKey`),_status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    /**
     * Identities go down as a sequence of Strings, while removeDevice above takes a single byte
     * array key.
     */
    @Throws(CoreException::class)override fun `removeMembers`(`conversation`: kotlin.ByteArray, `identities`: List<kotlin.String>): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_remove_members(it, FfiConverterByteArray.lower(`conversation`),FfiConverterSequenceString.lower(`identities`),_status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    @Throws(CoreException::class)override fun `safetyCode`(`conversation`: kotlin.ByteArray): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_safety_code(it, FfiConverterByteArray.lower(`conversation`),_status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    /**
     * keyBytes is lowered and passed with the pinned handle; the returned bytes are lifted
     * unchanged.
     */
    @Throws(CoreException::class)override fun `save`(`keyBytes`: kotlin.ByteArray): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_save(it, FfiConverterByteArray.lower(`keyBytes`),_status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    /**
     * Returns Started, lifted the same way as in addMembers.
     */
    @Throws(CoreException::class)override fun `startConversation`(`keyPackages`: List<kotlin.ByteArray>): Started =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_start_conversation(it, FfiConverterSequenceByteArray.lower(`keyPackages`),_status)
}
    }.let {
        FfiConverterTypeStarted.lift(it)
    }
    
    
    /**
     * Same pattern as the other single-conversation calls: one lowered byte array in, one lifted
     * byte array out.
     */
    @Throws(CoreException::class)override fun `updateKeys`(`conversation`: kotlin.ByteArray): kotlin.ByteArray =
        callWithHandle {
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_method_device_update_keys(it, FfiConverterByteArray.lower(`conversation`),_status)
}
    }.let {
        FfiConverterByteArray.lift(it)
    }
    
    
    companion object {
        
        /**
         * A factory outside callWithHandle, because no instance exists yet. The raw value from the
         * native load call is lifted into a new Device by FfiConverterTypeDevice.
         */
        @Throws(CoreException::class)fun `load`(`sealed`: kotlin.ByteArray, `keyBytes`: kotlin.ByteArray): Device =
            FfiConverterTypeDevice.lift(
    uniffiRustCallWithError(CoreException.ErrorHandler) { _status ->
    UniffiLib.uniffi_lichat_core_fn_constructor_device_load(FfiConverterByteArray.lower(`sealed`),FfiConverterByteArray.lower(`keyBytes`),_status)
})
        
    }
    
}
