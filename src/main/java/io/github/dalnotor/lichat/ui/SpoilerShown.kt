package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.mutableStateListOf

/** IDs der aufgedeckten Spoiler (Sitzung). */
object SpoilerShown {
    /**
     * Compose state list kept only in memory, so it starts empty in every process.
     */
    val ids = mutableStateListOf<String>()
}
