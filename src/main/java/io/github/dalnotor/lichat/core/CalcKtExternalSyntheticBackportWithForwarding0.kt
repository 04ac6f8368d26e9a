/*
 * Declares an empty internal class in the core package, without members.
 */
package io.github.dalnotor.lichat.core

internal class CalcKtExternalSyntheticBackportWithForwarding0
