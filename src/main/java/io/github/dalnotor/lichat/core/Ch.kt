/*
 * Holds one code point together with its mutable set of format kinds and an optional link target.
 */
package io.github.dalnotor.lichat.core

internal class Ch(val cp: Int, val kinds: MutableSet<String> = mutableSetOf(), var target: String? = null)
