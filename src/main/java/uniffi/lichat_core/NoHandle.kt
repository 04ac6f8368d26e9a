/*
 * Declares NoHandle, a singleton object with no members.
 */
package uniffi.lichat_core

object NoHandle
