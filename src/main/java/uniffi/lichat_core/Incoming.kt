/*
 * Represents one incoming event as one of three variants, each carrying a conversation as bytes;
 * Changed and Removed add a by string, while Message adds sender and payload.
 */
package uniffi.lichat_core

sealed class Incoming {
    data class Changed(
        
        val conversation: ByteArray, val by: kotlin.String) : Incoming() {
        companion object
    }
    data class Message(
        
        val conversation: ByteArray, val sender: kotlin.String, val payload: kotlin.ByteArray) : Incoming() {
        companion object
    }
    data class Removed(
        
        val conversation: ByteArray, val by: kotlin.String) : Incoming() {
        companion object
    }
    
    companion object
}
