/*
 * Wraps calls into the native lichat_core library and reports failures as Kotlin exceptions. Each
 * exported function lowers its Kotlin arguments and calls the native symbol with a fresh
 * UniffiRustCallStatus. It checks that status before the result is lifted, so a failure becomes an
 * exception instead of a value. In the other direction, the trait-interface helpers catch Kotlin
 * exceptions and record them in a status for Rust to read. uniffiCheckContractApiVersion and
 * uniffiCheckApiChecksums compare values reported by the library with constants held here, and
 * throw on any difference.
 */
package uniffi.lichat_core

/**
 * Codes stored in UniffiRustCallStatus.code. The trait-interface helpers below set ERROR for an
 * exception of the declared type, and UNEXPECTED_ERROR for any other exception.
 */
internal const val UNIFFI_CALL_SUCCESS = 0.toByte()
internal const val UNIFFI_CALL_ERROR = 1.toByte()
internal const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

private const val UNIFFI_HANDLEMAP_INITIAL = 1.toLong()
private const val UNIFFI_HANDLEMAP_DELTA = 2.toLong()

/**
 * The callback must hand the given status to the native function. The return value is computed
 * first and returned only if the status check passes; on failure it is discarded and an exception
 * is thrown instead.
 */
internal inline fun <U, E: kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    `callback`: (UniffiRustCallStatus) -> U,
): U {
    var status = UniffiRustCallStatus()
    val return_value = `callback`(status)
    // Must run after the callback, because the native side reports failure only through the
    // status. Without this check, a meaningless return value would reach the caller.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun<E: kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // An expected error arrives serialized in error_buf, and the handler decodes it into the
        // caller's exception type E.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // when the rust code sees a panic, it tries to construct a rustbuffer
        // with the message.  but if that code panics, then it just sends back
        // an empty buffer.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: $status.code")
    }
}

// Call a rust function that returns a plain value
internal inline fun <U> uniffiRustCall(`callback`: (UniffiRustCallStatus) -> U): U {
    // Same path as uniffiRustCallWithError, but with UniffiNullRustCallStatusErrorHandler as the
    // handler. A panic still becomes InternalException, while an ERROR status goes to that
    // handler.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, `callback`)
}

// Run a foreign trait method for Rust; any exception is reported as an unexpected error
// carrying its stack trace.
internal inline fun<T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // writeReturn runs inside the try as well, so an exception while storing the result is also
    // reported. Only Exception subclasses are caught; an Error such as OutOfMemoryError
    // propagates.
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // stackTraceToString is itself guarded. If it throws, an empty string is sent, so the
        // unexpected-error code is still recorded.
        val err = try { e.stackTraceToString() } catch (t: Throwable) { "" }
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

// Like uniffiTraitInterfaceCall, but exceptions of type E are lowered and reported as call errors.
internal inline fun<T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // The reified E makes this runtime check possible. A thrown E is lowered with lowerError
        // and coded ERROR. Any other exception, say a NullPointerException when E is the declared
        // error type, gets the stack-trace path and UNEXPECTED_ERROR.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            val err = try { e.stackTraceToString() } catch (t: Throwable) { "" }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

// The native library name, unless overridden by a system property.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // For componentName "lichat_core", setting the system property
    // uniffi.component.lichat_core.libraryOverride to a name returns that name. Without the
    // property, the fixed name is returned.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "lichat_core"
}

internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 30
    // Get the scaffolding contract version by calling the into the dylib
    val scaffolding_contract_version = lib.ffi_lichat_core_uniffi_contract_version()
    // Throws when the number the library reports differs from the bindings' value of 30.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

@Suppress("UNUSED_PARAMETER")
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    if (lib.uniffi_lichat_core_checksum_func_conversation_of() != 59548.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_func_key_package_owner() != 34297.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_add_members() != 33113.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_conversations() != 53091.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_device_keys() != 37153.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_encrypt() != 39191.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_identity() != 60767.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_identity_key() != 52887.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_join() != 41043.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_key_packages() != 13587.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_last_resort_key_package() != 15896.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_members() != 56700.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_receive() != 13956.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_remove_device() != 48914.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_remove_members() != 47547.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_safety_code() != 2509.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_save() != 58865.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_start_conversation() != 37641.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_method_device_update_keys() != 31931.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_constructor_device_load() != 2110.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_lichat_core_checksum_constructor_device_new() != 64080.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Loads both native interfaces, running the contract and checksum checks.
fun uniffiEnsureInitialized() {
    // Order as written: IntegrityCheckingUniffiLib, the type the check functions above take, is
    // initialized before UniffiLib.
    IntegrityCheckingUniffiLib.ensureInitialized()
    UniffiLib.ensureInitialized()
}

// Public interface members begin here.

// Run the block on the receiver, then destroy the receiver, ignoring any error from destroy().
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R =
    try {
        block(this)
    } finally {
        // destroy runs even when block throws. Any Throwable from destroy is swallowed, so it
        // never replaces the block's own exception or result.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }

// Use java.lang.ref.Cleaner when the runtime has it, otherwise fall back to the JNA cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // forName only probes whether the class exists. A ClassNotFoundException, as on runtimes
        // without it, selects the JNA-based cleaner instead.
        java.lang.Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

    /**
     * Lowers packet, calls the native function and lifts its byte-array result. CoreException,
     * passed as the error handler, turns an ERROR status into the thrown exception.
     */
    @Throws(CoreException::class)
fun `conversationOf`(`packet`: kotlin.ByteArray): kotlin.ByteArray  {
            return FfiConverterByteArray.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_lichat_core_fn_func_conversation_of(
        FfiConverterByteArray.lower(`packet`),_status)
}
    )
    }
    
    /**
     * Same path as conversationOf, but the native result is lifted into an Owner through
     * FfiConverterTypeOwner.
     */
    @Throws(CoreException::class)
fun `keyPackageOwner`(`keyPackage`: kotlin.ByteArray): Owner  {
            return FfiConverterTypeOwner.lift(
    uniffiRustCallWithError(CoreException) { _status ->
    UniffiLib.uniffi_lichat_core_fn_func_key_package_owner(
        FfiConverterByteArray.lower(`keyPackage`),_status)
}
    )
    }
