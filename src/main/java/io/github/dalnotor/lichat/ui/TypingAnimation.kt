package io.github.dalnotor.lichat.ui

/** Ob die Tipp-Animation läuft. */
object TypingAnimation { @Volatile var running = true }
