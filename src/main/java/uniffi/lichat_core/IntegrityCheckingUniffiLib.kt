package uniffi.lichat_core

import com.sun.jna.Native

// Integrity check: loads the native library and checks that the bindings are compatible with the
// Rust code.
internal object IntegrityCheckingUniffiLib {
    /**
     * Runs once, on first access to the object, under the JVM's class-initialization lock.
     */
    init {
        // Binds each external fun below to the native symbol of the same name, so it must run
        // before the checks that call them.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "lichat_core"))
        uniffiCheckContractApiVersion( this)
        uniffiCheckApiChecksums( this)
    }

    // Touching the object runs the checks above.
    internal fun ensureInitialized() {}

    /**
     * One checksum per exported function, method and constructor; renaming any of these breaks the
     * binding by name.
     */
    external fun uniffi_lichat_core_checksum_func_conversation_of(
    ): Int
external fun uniffi_lichat_core_checksum_func_key_package_owner(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_add_members(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_conversations(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_device_keys(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_encrypt(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_identity(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_identity_key(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_join(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_key_packages(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_last_resort_key_package(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_members(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_receive(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_remove_device(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_remove_members(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_safety_code(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_save(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_start_conversation(
    ): Int
external fun uniffi_lichat_core_checksum_method_device_update_keys(
    ): Int
external fun uniffi_lichat_core_checksum_constructor_device_load(
    ): Int
external fun uniffi_lichat_core_checksum_constructor_device_new(
    ): Int
/**
 * Available to the contract version check, which receives this object.
 */
external fun ffi_lichat_core_uniffi_contract_version(
    ): Int
}
