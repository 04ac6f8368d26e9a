package io.github.dalnotor.lichat.core

import java.io.File

// Placeholder until issue 4 lands: the core types the app calls, each throwing.
data class FormatSpan(val start: Int, val end: Int, val kind: String, val target: String?)

fun findLinks(text: String): Sequence<MatchResult> = throw NotImplementedError("issue 4")

object Gif {
    fun isGif(bytes: ByteArray): Boolean = throw NotImplementedError("issue 4")
    fun withoutMetadata(bytes: ByteArray): ByteArray = throw NotImplementedError("issue 4")
}

interface KeyVault {
    fun load(folder: File): ByteArray?
    fun create(folder: File): ByteArray

    object Keystore : KeyVault {
        override fun load(folder: File): ByteArray? = throw NotImplementedError("issue 4")
        override fun create(folder: File): ByteArray = throw NotImplementedError("issue 4")
    }
}
