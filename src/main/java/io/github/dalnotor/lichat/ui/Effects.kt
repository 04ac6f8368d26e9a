package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.dalnotor.lichat.core.SCREEN_EFFECTS
import io.github.dalnotor.lichat.core.TEXT_EFFECTS

// One-shot chat effects. `played` records which message ids have played; a fresh play
// mints a new nonce so the same effect can fire again for the same bubble.
object Effects {
    val played = mutableStateListOf<String>()
    var bubble by mutableStateOf<Pair<String, Int>?>(null) // (mid, nonce)
    var screen by mutableStateOf<Pair<String, Int>?>(null) // (kind, nonce)

    private var count = 0
    fun play(mid: String, kind: String) {
        if (mid !in played) played.add(mid)
        // Bumped on every play, so replaying the same mid or kind still yields a new pair.
        count++
        when {
            kind in SCREEN_EFFECTS -> screen = kind to count
            kind !in TEXT_EFFECTS -> bubble = mid to count
        }
    }
}
