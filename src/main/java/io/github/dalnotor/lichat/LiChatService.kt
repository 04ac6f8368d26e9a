package io.github.dalnotor.lichat

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.util.Log
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.LiChatException
import io.github.dalnotor.lichat.core.News

/**
 * Vordergrunddienst: hält die Verbindung zum Server, empfängt neue Nachrichten
 * und benachrichtigt darüber.
 */
class LiChatService : Service() {

    @Volatile private var running = false
    val wake = Object()

    /** Wird bei einem Netzwechsel gesetzt, damit der Empfang sofort neu verbindet. */
    @Volatile var networkCame = false

    // Startet den Dienst im Vordergrund und beim ersten Aufruf die Empfangs- und
    // Planungs-Threads.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifications.channels(this)
        val status = Notifications.connection(this, Hub.connected.value)
        if (Build.VERSION.SDK_INT >= 34) {
            // Id 1 is shared with setConnected, so the status notification is replaced in place
            // rather than duplicated.
            startForeground(Notifications.SERVICE_ID, status, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(Notifications.SERVICE_ID, status)
        }
        // Repeated start commands only refresh the foreground notification. The threads and the
        // network callback are created once per service instance.
        if (!running) {
            running = true
            watchNetwork()
            Thread(::listen, "LiChat-Verbindung").start()
            Thread(::planned, "LiChat-Geplant").start()
        }
        return START_STICKY   // nach Beenden vom System neu erzeugen
    }

    /**
     * Sendet alle 15 Sekunden die fällig gewordenen geplanten Nachrichten.
     */
    private fun planned() {
        while (running) {
            val account = Hub.account
            if (account != null) {
                // If sendDue fails, it counts as nothing sent, and the loop keeps running.
                val sent = runCatching { account.sendDue() }.getOrDefault(0)
                if (sent > 0) Hub.changed()
            }
            try {
                Thread.sleep(15_000)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    private fun watchNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        // Without a network at registration there is nothing to report, so the first call is real.
        var seen = cm.activeNetwork == null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Registration reports the network that is already present through onAvailable.
                // Only later calls mean a real change.
                if (!seen) { seen = true; return }   // beim Einschalten kein Weckruf
                Hub.account?.server?.interrupt()   // jetzt gleich neu einwählen
                // Den Empfang sofort wecken, statt den Rückschlag abzuwarten.
                synchronized(wake) { networkCame = true; wake.notifyAll() }
            }
            override fun onLost(network: Network) {
                // Die alte Leitung ist tot: die laufende Abfrage abbrechen.
                Hub.account?.server?.interrupt()
            }
        }
        cm.registerDefaultNetworkCallback(callback)
        networkCallback = callback
    }

    /** Holt in einer Schleife per Long-Poll neue Meldungen. Nach einem Fehler wird
     *  mit wachsendem Abstand (höchstens 60 s) erneut versucht, nach einem
     *  Netzwechsel sofort. Ohne Konto endet der Empfang. */
    private fun listen() {
        // Backoff in ms, doubling per consecutive failure: 2000, 4000, 8000, 16000, 32000, then
        // capped at 60000.
        var backoff = 2_000L
        while (running) {
            val account = Hub.open(this) ?: return
            try {
                val news = account.fetch(WAIT_S)
                // This only runs on the transition from disconnected to connected, so failed sends
                // are retried once per reconnect, not on every poll.
                if (!Hub.connected.value) {
                    connectedSince = System.currentTimeMillis()
                    setConnected(true)
                    // Nach dem Verbinden fehlgeschlagene Sendungen nachholen.
                    Thread({
                        val resent = runCatching { account.resendFailed() }.getOrDefault(0)
                        if (resent > 0) Hub.changed()
                    }, "LiChat-Nachsenden").start()
                }
                Hub.problem.value = null
                // Any successful fetch resets the backoff to its 2 s start.
                backoff = 2_000L
                if (news.isNotEmpty()) handle(account, news)
            } catch (error: Exception) {
                setConnected(false)
                Hub.problem.value = (error as? LiChatException)?.message
                    ?: "Verbindung unterbrochen – neuer Versuch"
                if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                    val cause = (error as? LiChatException)?.detail ?: error
                    Log.w("LiChat", "Verbindung: $cause")
                }
                synchronized(wake) {
                    // The flag is set under the same lock, so a network change that arrives before
                    // wait() is not lost. It skips the wait entirely. After a change, the next
                    // failure waits 1 s, then doubles from there.
                    if (!networkCame) wake.wait(backoff)
                    // Auf einen Netzwechsel wird sofort erneut eingewählt, ohne den
                    // wachsenden Rückschlag.
                    if (networkCame) { networkCame = false; backoff = 1_000L }
                    else backoff = minOf(backoff * 2, 60_000L)
                }
            }
        }
    }

    /** Setzt den Verbindungsstatus und erneuert die Statusmeldung – nur bei einem
     *  Wechsel. */
    private fun setConnected(up: Boolean) {
        // This returns early when nothing changed, so the notification is not re-posted after
        // every poll.
        if (Hub.connected.value == up) return
        Hub.connected.value = up
        getSystemService(NotificationManager::class.java)
            .notify(Notifications.SERVICE_ID, Notifications.connection(this, up))
    }

    // Seit wann die Verbindung steht (für die Zeitmessung der Zustellung).
    private var connectedSince = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private fun handle(account: Account, news: List<News>) {
        Hub.changed()   // die Oberfläche neu lesen lassen
        // Nach geänderten Einstellungen oder einem Abgleich die Benachrichtigungen
        // gelesener Gespräche entfernen.
        if (news.any { it.kind == News.Kind.Settings || it.kind == News.Kind.Synced }) {
            // Only chats with no unread messages left lose their notification.
            account.visibleChats().forEach { if (account.unread(it) == 0) Notifications.cancel(this, it) }
        }
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        for (item in news) {
            if (item.kind != News.Kind.Text) continue
            if (item.from == account.username) continue      // eigene Nachricht, etwa von einem anderen Gerät
            if (Hub.visible && Hub.openChat == item.chat) continue // das Gespräch ist gerade sichtbar
            if (item.chat != null && account.muted(item.chat) && !item.mention) continue  // stummgeschaltet, außer bei Erwähnung
            val show = Settings.notifying(this)
            if (show) {
                val who = account.display(item.from)
                val group = item.chat?.let {
                    // A chat is shown as a group when it has more than one other participant or an
                    // explicit title. Otherwise group is null.
                    if (account.others(it).size > 1 || account.chat(it).optString("title").isNotEmpty()) account.title(it) else null
                }
                Notifications.message(this, item, who, group)
            }
            if (debug) {
                // Zeitmessung der Zustellung, nur in Debug-Builds.
                val mark = "${item.chat}${item.at}${item.text.length}".hashCode().toUInt().toString(16)
                val shown = if (show) "gezeigt_ms=${System.currentTimeMillis()}" else "gezeigt=nein"
                // received is scaled by 1000 to milliseconds, e.g. 1.5 becomes 1500.
                Log.i("LiChatZ5", "hash=$mark server_ms=${(item.received * 1000).toLong()} $shown verbunden_seit=$connectedSince")
            }
        }
    }

    override fun onDestroy() {
        // The loops stop at their next check. The planning thread may still finish its current 15
        // s sleep.
        running = false
        networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        Hub.account?.server?.interrupt()
        Hub.connected.value = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val WAIT_S = 50   // Wartezeit eines Long-Poll in Sekunden

        /** Startet den Dienst nur, wenn ein Konto geöffnet werden kann. */
        fun start(context: Context) {
            // No account means there is nothing to receive, and listen would return at once.
            Hub.open(context) ?: return
            context.startForegroundService(Intent(context, LiChatService::class.java))
        }
    }
}
