/*
 * Loads the lichat_core native library on first access to this object and checks that these
 * bindings fit it. The init block binds each external declaration below to the same-named native
 * symbol through JNA direct mapping. It then passes this object to the contract-version check and
 * the checksum check, in that order. Callers use ensureInitialized only to force that init block
 * to run.
 */
package uniffi.lichat_core

import com.sun.jna.Native

// Integrity check: loads the native library and checks that the bindings are compatible with the
// Rust code.
internal object IntegrityCheckingUniffiLib {
    init {
        // Registration must come first, because the two checks below call the external functions
        // declared here, and those functions are unbound until registered.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "lichat_core"))
        uniffiCheckContractApiVersion( this)
        uniffiCheckApiChecksums( this)
    }

    // Touching the object runs the checks above.
    internal fun ensureInitialized() {}

    /**
     * Each checksum function takes no arguments and returns a Short from the native library for
     * the named function, method or constructor.
     */
    external fun uniffi_lichat_core_checksum_func_conversation_of(
    ): Short
external fun uniffi_lichat_core_checksum_func_key_package_owner(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_add_members(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_conversations(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_device_keys(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_encrypt(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_identity(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_identity_key(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_join(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_key_packages(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_last_resort_key_package(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_members(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_receive(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_remove_device(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_remove_members(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_safety_code(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_save(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_start_conversation(
    ): Short
external fun uniffi_lichat_core_checksum_method_device_update_keys(
    ): Short
external fun uniffi_lichat_core_checksum_constructor_device_load(
    ): Short
external fun uniffi_lichat_core_checksum_constructor_device_new(
    ): Short
/**
 * Returns the native side's contract version as an Int.
 */
external fun ffi_lichat_core_uniffi_contract_version(
    ): Int
}
