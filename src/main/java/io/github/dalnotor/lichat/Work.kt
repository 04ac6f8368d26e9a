package io.github.dalnotor.lichat

import android.os.Handler
import android.os.Looper
import io.github.dalnotor.lichat.core.LiChatException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Gewöhnliche Arbeit im Hintergrund: der Reihe nach, damit Änderungen am Konto ihre Folge behalten. */
private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "LiChat-Arbeit") }

/** Lang blockierende Aufrufe (Koppeln, Warten auf das neue Gerät, Entschlüsseln zum Teilen). */
private val waiter: ExecutorService = Executors.newCachedThreadPool { Thread(it, "LiChat-Warten") }

/** Hochladen von Anhängen, damit ein großer Anhang die übrige Arbeit nicht aufhält. */
private val uploader: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "LiChat-Hochladen") }

/** Speichert die Entwurfsfotos der Reihe nach. */
val drafter: Executor = Executors.newSingleThreadExecutor { Thread(it, "LiChat-Entwuerfe") }

private val main = Handler(Looper.getMainLooper())

private fun <T> dispatch(on: Executor, block: () -> T, done: (T?, String?) -> Unit) {
    on.execute {
        val outcome = try {
            Result.success(block())
        } catch (e: Throwable) {
            Result.failure(e)
        }
        main.post {
            outcome.fold({ done(it, null) }, { e ->
                // The user sees a LiChatException's own text; anything else is named by its message.
                done(null, (e as? LiChatException)?.message ?: e.message ?: e.javaClass.simpleName)
            })
        }
    }
}

/** Führt [block] im Hintergrund aus und meldet Ergebnis oder Fehlertext an [done] im Hauptthread. */
fun <T> work(block: () -> T, done: (T?, String?) -> Unit) = dispatch(worker, block, done)

/** Wie [work], für Aufrufe, die lange warten. */
fun <T> waitWork(block: () -> T, done: (T?, String?) -> Unit) = dispatch(waiter, block, done)

/** Wie [work], für Weiterleitungen und Sendungen mit Anhang. */
fun <T> uploadWork(block: () -> T, done: (T?, String?) -> Unit) = dispatch(uploader, block, done)
