/*
 * Shared Compose state list of string IDs, alongside a constant of ten seconds.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.mutableStateListOf

object SecretShown {
    const val SECONDS = 10
    val ids = mutableStateListOf<String>()
}
