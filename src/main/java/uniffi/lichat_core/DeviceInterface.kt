/*
 * Declares the operations of a device that has an identity and takes part in conversations, each
 * addressed by its ID bytes. Starting a conversation or adding members yields a Started value, and
 * receiving data yields an Incoming value.
 */
package uniffi.lichat_core

public interface DeviceInterface {
    fun `addMembers`(`conversation`: kotlin.ByteArray, `keyPackages`: List<kotlin.ByteArray>): Started

    fun `conversations`(): List<kotlin.ByteArray>

    fun `deviceKeys`(`conversation`: kotlin.ByteArray, `identity`: kotlin.String): List<kotlin.ByteArray>

    fun `encrypt`(`conversation`: kotlin.ByteArray, `payload`: kotlin.ByteArray): kotlin.ByteArray

    fun `identity`(): kotlin.String

    fun `identityKey`(): kotlin.ByteArray

    fun `join`(`welcome`: kotlin.ByteArray): kotlin.ByteArray

    /**
     * The count is unsigned, so a negative count cannot be passed.
     */
    fun `keyPackages`(`count`: kotlin.UInt): List<kotlin.ByteArray>

    fun `lastResortKeyPackage`(): kotlin.ByteArray

    fun `members`(`conversation`: kotlin.ByteArray): List<kotlin.String>

    fun `receive`(`data`: kotlin.ByteArray): Incoming

    fun `removeDevice`(`conversation`: kotlin.ByteArray, `signatureKey`: kotlin.ByteArray): kotlin.ByteArray

    fun `removeMembers`(`conversation`: kotlin.ByteArray, `identities`: List<kotlin.String>): kotlin.ByteArray

    fun `safetyCode`(`conversation`: kotlin.ByteArray): kotlin.ByteArray

    fun `save`(`keyBytes`: kotlin.ByteArray): kotlin.ByteArray

    fun `startConversation`(`keyPackages`: List<kotlin.ByteArray>): Started

    fun `updateKeys`(`conversation`: kotlin.ByteArray): kotlin.ByteArray

    /**
     * The empty companion object lets callers attach extension functions to the interface itself.
     */
    companion object
}
