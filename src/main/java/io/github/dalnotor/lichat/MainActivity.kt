package io.github.dalnotor.lichat

import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import java.io.File

/**
 * Activity der App; zeigt [LiChatApp] und kümmert sich um die App-Sperre.
 */
class MainActivity : ComponentActivity() {
    /** Das Gespräch, das angezeigt werden soll (Extra „gespraech“). */
    private val opened = mutableStateOf<String?>(null)

    /**
     * Ist die Sperre eingeschaltet, zeigt die Übersicht der letzten Apps
     * keinen Bildschirminhalt.
     */
    fun applyOverview() {
        val on = Settings.lock(this)
        // Android 13 and later can hide only the recents preview. Older versions need FLAG_SECURE,
        // which also blocks screenshots.
        if (Build.VERSION.SDK_INT >= 33) {
            @Suppress("Deprecation")
            setRecentsScreenshotEnabled(!on)
        } else if (on) {
            @Suppress("Deprecation")
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            @Suppress("Deprecation")
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Die App-Sperre entsperren — erst per BiometricPrompt, sonst über die
     * Gerätekennwort-Maske. Geht beides nicht, wird ohne Abfrage entsperrt.
     */
    fun unlock() {
        // Blocks a second prompt while one is still open. Every path that ends the prompt sets
        // this back to false, or later calls to unlock would do nothing.
        if (AppLock.prompting) return
        AppLock.prompting = true
        try {
            prompt()
        } catch (e: Exception) {
            Log.w("LiChat", "Entsperren per BiometricPrompt nicht möglich: $e")
            // The device-credential screen is the fallback when BiometricPrompt cannot be built or
            // shown.
            try {
                keyguard()
            } catch (e2: Exception) {
                // Keine Abfrage möglich: entsperren.
                AppLock.prompting = false
                AppLock.locked.value = false
            }
        }
    }

    private fun keyguard() {
        val km = getSystemService(KeyguardManager::class.java)
        // Without a secure device lock there is no credential to confirm, so the intent stays
        // null.
        val confirm = km?.takeIf { it.isDeviceSecure }
            ?.createConfirmDeviceCredentialIntent("LiChat entsperren", null)
        if (confirm == null) {  // keine Gerätesperre eingerichtet → entsperren
            AppLock.prompting = false
            AppLock.locked.value = false
        } else startActivityForResult(confirm, UNLOCK)
    }

    private fun prompt() {
        if (Build.VERSION.SDK_INT >= 29) {
            val builder = BiometricPrompt.Builder(this)
                .setTitle("LiChat entsperren")
            // setAllowedAuthenticators exists from Android 11. Android 10 only has
            // setDeviceCredentialAllowed.
            if (Build.VERSION.SDK_INT >= 30) {
                // Gerätekennwort oder Biometrie.
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL or
                    BiometricManager.Authenticators.BIOMETRIC_WEAK)
            } else {
                builder.setDeviceCredentialAllowed(true)
            }
            builder.build().authenticate(CancellationSignal(), mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // A single failed attempt keeps the prompt open. Only success or an error ends
                    // it.
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        AppLock.prompting = false
                        AppLock.locked.value = false
                    }

                    override fun onAuthenticationError(code: Int, msg: CharSequence?) {
                        // Abbruch oder Fehler lässt gesperrt.
                        AppLock.prompting = false
                    }
                })
        } else keyguard()   // Android 8 und 9: nur die Gerätekennwort-Maske
    }

    @Deprecated("only for Android 8–9")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // Any result other than RESULT_OK keeps the app locked. Clearing prompting lets the next
        // unlock prompt again.
        if (request == UNLOCK) {
            AppLock.prompting = false
            if (result == RESULT_OK) AppLock.locked.value = false
        }
    }


    override fun onStart() {
        super.onStart()
        AppLock.started(this)
        // Runs on every start, so a changed lock setting takes effect when the app returns.
        applyOverview()
    }

    override fun onStop() {
        AppLock.stopped()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Bis an den Rand: unter der Statusleiste und hinter dem Navigationsbalken.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Notifications.channels(this)

        // Vom letzten Mal geöffnete Dateien wegräumen.
        File(cacheDir, "geoeffnet").deleteRecursively()

        // A null extra leaves no conversation opened.
        opened.value = intent.getStringExtra("gespraech")

        // Dienst starten; ein Fehler dabei bleibt folgenlos.
        runCatching { LiChatService.start(this) }

        setContent { LiChatApp(opened) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra keeps the conversation that is already shown.
        intent.getStringExtra("gespraech")?.let { opened.value = it }
    }

    /** Dem Hub melden, ob die App im Vordergrund sichtbar ist. */
    override fun onResume() {
        super.onResume()
        Hub.visible = true
    }

    override fun onPause() {
        Hub.visible = false
        super.onPause()
    }

    companion object {
        /** Anfrage-Code der Gerätekennwort-Maske (Android 8–9). */
        const val UNLOCK = 41
    }
}
