package io.github.dalnotor.lichat

import android.content.Context
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.KeyVault
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

/**
 * App-weiter Zustand, den Dienst und Oberfläche gemeinsam nutzen.
 */
object Hub {
    /** Das geöffnete Konto; jede Änderung daran zählt [changes] hoch. */
    @Volatile var account: Account? = null
        set(value) {
            // The change hook is attached before the account is published. A thread that reads it
            // through the volatile field already sees the hook.
            value?.onChange = ::changed
            field = value
        }

    /** Zählt Änderungen: jeder Sprung bedeutet "die Oberfläche neu lesen".
     *  Der Dienst springt, wenn Meldungen kamen oder etwas gesendet wurde. */
    val changes = MutableStateFlow(0)

    /** Warum gerade keine Verbindung ist (null, solange alles gut ist). */
    val problem = MutableStateFlow<String?>(null)

    /** Ist die Verbindung gerade offen? Der Dienst setzt das – die Oberfläche
     *  zeigt es passend. */
    val connected = MutableStateFlow(false)

    /** Welches Gespräch gerade offen ist (null: keines). Solange es sichtbar ist,
     *  benachrichtigt der Dienst nicht über Nachrichten darin. */
    @Volatile var openChat: String? = null

    /** Ist der Gesprächsbildschirm gerade sichtbar – nicht nur vorhanden. */
    @Volatile var visible = false

    fun folder(context: Context): File = File(context.filesDir, "konto")

    /** Liest den Schlüssel und öffnet das Konto. Kommt null zurück, ist kein Konto
     *  angelegt oder der Schlüssel nicht erreichbar. */
    fun open(context: Context, vault: KeyVault = KeyVault.Keystore): Account? {
        // While an account is held, the vault is not read again and the same instance is returned.
        account?.let { return it }
        val folder = folder(context)
        // Without account.json, no account exists, and the vault is never touched.
        if (!File(folder, "account.json").exists()) return null
        val key = vault.load(folder) ?: return null
        return Account(folder, key).also { account = it }
    }

    /**
     * Each call produces a new value. The StateFlow drops equal values, so this guarantees
     * collectors see an emission.
     */
    fun changed() { changes.value = changes.value + 1 }
}
