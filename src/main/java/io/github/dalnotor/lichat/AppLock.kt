package io.github.dalnotor.lichat

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Sperre der App: nach einer einstellbaren Zeit im Hintergrund wird der Inhalt
 * beim nächsten Erscheinen verborgen.
 */
object AppLock {
    /** Ist der Inhalt gerade verborgen? Jeder Bildschirm hängt sich daran. */
    val locked = mutableStateOf(false)

    /** Wann die App zuletzt angehalten wurde (elapsedRealtime; -1: noch nie). */
    private var stoppedAt = -1L

    /** Läuft gerade die Abfrage zum Entsperren? Dann wird beim Erscheinen nicht gesperrt. */
    @Volatile
    var prompting = false

    /**
     * Disabling the lock also lifts a lock that is already in place.
     */
    fun started(context: Context) {
        if (!Settings.lock(context)) {
            locked.value = false
            return
        }
        // Während der Abfrage zum Entsperren nicht erneut sperren.
        if (prompting) return
        // With no recorded stop (e.g. a cold start), the time away counts as unlimited, so an
        // enabled lock always engages on the first start.
        val since = if (stoppedAt < 0) Long.MAX_VALUE
            else (SystemClock.elapsedRealtime() - stoppedAt) / 1000
        if (since >= Settings.lockAfter(context)) locked.value = true
    }

    fun stopped() {
        stoppedAt = SystemClock.elapsedRealtime()
    }
}
