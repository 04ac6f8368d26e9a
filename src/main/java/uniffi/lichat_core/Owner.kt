/*
 * Pairs identity text with signature key bytes; ByteArray equality is by reference.
 */
package uniffi.lichat_core

data class Owner (
    var `identity`: kotlin.String, 
    var `signatureKey`: kotlin.ByteArray
) {
    
    companion object
}
