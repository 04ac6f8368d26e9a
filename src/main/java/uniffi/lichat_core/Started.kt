/*
 * Pairs conversation and welcome byte arrays; equality compares arrays by reference.
 */
package uniffi.lichat_core

data class Started (
    var `conversation`: kotlin.ByteArray, 
    var `welcome`: kotlin.ByteArray
) {
    
    companion object
}
