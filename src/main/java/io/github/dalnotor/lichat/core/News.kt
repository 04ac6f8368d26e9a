/*
 * Holds one chat event as an immutable value: a nullable chat, a Kind tag, and fields that default
 * to empty, zero, null or false when unset.
 */
package io.github.dalnotor.lichat.core

import org.json.JSONObject

data class News(
    val chat: String?,
    val kind: Kind,
    val from: String = "",
    val text: String = "",
    val at: Long = 0,
    val received: Double = 0.0,
    val attachment: JSONObject? = null,
    val mention: Boolean = false,
    val silent: Boolean = false,
) {
    /**
     * Nothing in this class ties a Kind to the fields that must be filled.
     */
    enum class Kind { Text, Joined, Picture, Removed, System, Problem, Receipt, Reaction, Typing, Edited, Synced, Settings }
}
