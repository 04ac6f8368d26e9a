/*
 * Binds each external fun here to the same-named symbol of the lichat_core native library through
 * JNA direct mapping, once, when the object is first touched. Every function takes a status
 * structure that the native code fills in, and its code tells whether the returned value is
 * usable. Native object handles travel as Long; almost all other inputs and results are serialized
 * into RustBuffers passed by value.
 */
package uniffi.lichat_core

import com.sun.jna.Native

// The native functions of lichat_core, bound directly by JNA (one external fun per symbol).
internal object UniffiLib {
    /**
     * Runs once, on first access to the object; the integrity checks run before any binding.
     */
    init {
        // Runs first so that a failed check aborts initialization before anything is bound; a JVM
        // object whose initializer threw stays unusable on later accesses too.
        IntegrityCheckingUniffiLib.ensureInitialized()
        // findLibraryName picks the library for the component name, and registration links every
        // external fun of UniffiLib to that library.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "lichat_core"))
    }

    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy {
        // Lazy, so no cleaner is built until the first read; the same instance is returned on
        // every read after that.
        UniffiCleaner.create()
    }

    // Touching the object loads the library.
    internal fun ensureInitialized() {}

    /**
     * The plain UniffiRustCallStatus, not its ByValue form, goes in as a pointer; JNA reads the
     * native side's writes back into it after the call returns.
     */
    external fun uniffi_lichat_core_fn_clone_device(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun uniffi_lichat_core_fn_free_device(`handle`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
    /**
     * Constructors give back a new handle as a Long, with their inputs serialized in RustBuffers
     * passed by value.
     */
    external fun uniffi_lichat_core_fn_constructor_device_load(`sealed`: RustBuffer.ByValue,`keyBytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    external fun uniffi_lichat_core_fn_constructor_device_new(`identity`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Long
    /**
     * Methods take the handle in ptr first and return their result serialized in a RustBuffer.
     */
    external fun uniffi_lichat_core_fn_method_device_add_members(`ptr`: Long,`conversation`: RustBuffer.ByValue,`keyPackages`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_conversations(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_device_keys(`ptr`: Long,`conversation`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_encrypt(`ptr`: Long,`conversation`: RustBuffer.ByValue,`payload`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_identity(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_identity_key(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_join(`ptr`: Long,`welcome`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * count is a 32-bit Int, the only method argument that is neither the handle nor a buffer.
     */
    external fun uniffi_lichat_core_fn_method_device_key_packages(`ptr`: Long,`count`: Int,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_last_resort_key_package(`ptr`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_members(`ptr`: Long,`conversation`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_receive(`ptr`: Long,`data`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_remove_device(`ptr`: Long,`conversation`: RustBuffer.ByValue,`signatureKey`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_remove_members(`ptr`: Long,`conversation`: RustBuffer.ByValue,`identities`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_safety_code(`ptr`: Long,`conversation`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_save(`ptr`: Long,`keyBytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_start_conversation(`ptr`: Long,`keyPackages`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_method_device_update_keys(`ptr`: Long,`conversation`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * Top-level functions take no handle, only a serialized input.
     */
    external fun uniffi_lichat_core_fn_func_conversation_of(`packet`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun uniffi_lichat_core_fn_func_key_package_owner(`keyPackage`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    /**
     * alloc takes its size as a 64-bit Long and returns the new buffer by value; free takes a
     * buffer back by value.
     */
    external fun ffi_lichat_core_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue
    external fun ffi_lichat_core_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus, 
    ): Unit
}
