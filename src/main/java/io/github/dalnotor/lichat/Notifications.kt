package io.github.dalnotor.lichat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Person
import android.content.Context
import android.content.Intent
import io.github.dalnotor.lichat.core.News
import io.github.dalnotor.lichat.core.previewText

/**
 * Benachrichtigungen von LiChat.
 */
object Notifications {
	const val MESSAGES = "nachrichten"
	// Lautlos gesendete Nachrichten bekommen einen eigenen Kanal ohne Ton und
	// Vibration.
	const val QUIET = "nachrichten-lautlos"

	// Die feste Mitteilung, die zeigt, dass LiChat verbunden ist. Sie darf in
	// den Einstellungen ausgeblendet werden.
	const val CONNECTION = "verbindung"
	const val SERVICE_ID = 1

	// Nach Gespräch geordnet, damit die Mitteilungen sich zu einem Eintrag
	// zusammensetzen statt für jede neue Nachricht einen weiteren zu tun.
	private val lines = mutableMapOf<String, MutableList<Triple<String, String, Long>>>()
	// Messages per chat since it was last cancelled; the lines keep only the last six.
	private val counts = mutableMapOf<String, Int>()

	fun channels(context: Context) {
		val manager = context.getSystemService(NotificationManager::class.java)
		// Calling this again is allowed. An existing channel keeps the sound and importance the
		// user set.
		manager.createNotificationChannel(
			NotificationChannel(
				MESSAGES, "Nachrichten", NotificationManager.IMPORTANCE_HIGH,
			).apply { description = "Neue Nachrichten in deinen Gesprächen" },
		)
		manager.createNotificationChannel(
			NotificationChannel(
				QUIET, "Lautlos gesendete Nachrichten", NotificationManager.IMPORTANCE_LOW,
			).apply {
				description = "Nachrichten, die jemand ausdrücklich lautlos geschickt " +
					"hat – ohne Ton und Vibration"
				// Ohne Ton und Vibration.
				setSound(null, null)
				enableVibration(false)
			},
		)
		manager.createNotificationChannel(
			NotificationChannel(
				CONNECTION, "Verbindung", NotificationManager.IMPORTANCE_MIN,
			).apply {
				description = "Zeigt, dass LiChat verbunden ist. Darf ausgeblendet werden."
				setSound(null, null)
				enableVibration(false)
				setShowBadge(false)
			},
		)
	}

	fun appName(context: Context): String =
		context.applicationInfo.loadLabel(context.packageManager).toString()

	/**
	 * Ongoing, so it cannot be swiped away, only hidden through its channel.
	 */
	fun connection(context: Context, connected: Boolean): Notification =
		Notification.Builder(context, CONNECTION)
			.setSmallIcon(R.drawable.ic_stat_lichat)
			.setContentTitle(
				if (connected) "${appName(context)} ist verbunden"
				else "${appName(context)} verbindet …",
			)
			.setOngoing(true)
			.setContentIntent(open(context, null))
			.build()

	fun message(context: Context, news: News, who: String = news.from, group: String? = null) {
		// A message without a chat gives no notification.
		val chat = news.chat ?: return
		// Vorschau nur, wenn sie eingeschaltet ist und keine Sperre den Inhalt
		// verbirgt.
		val preview = Settings.preview(context) && !Settings.lock(context)
		val body = if (preview) {
			if (news.mention) "hat dich erwähnt: ${previewText(news.text)}" else previewText(news.text)
		} else {
			if (news.mention) "Neue Erwähnung" else "Neue Nachricht"
		}
		// The map is shared across threads, so the list is copied and the count taken inside the lock,
		// and the builder below only reads those.
		val count: Int
		val lines = synchronized(lines) {
			count = (counts[chat] ?: 0) + 1
			counts[chat] = count
			lines.getOrPut(chat) { mutableListOf() }
				.apply {
					// Without preview the sender is not kept, so turning preview on later never
					// shows names gathered while it was off.
					add(Triple(if (preview) who else "", body, System.currentTimeMillis()))
					// Nur die letzten sechs Zeilen behalten.
					while (size > 6) removeAt(0)
				}
				.toList()
		}
		// A mention always uses the loud channel, even when it was sent silently.
		val channel = if (news.silent && !news.mention) QUIET else MESSAGES
		val notification = Notification.Builder(context, channel)
			.setSmallIcon(R.drawable.ic_stat_lichat)
			.setCategory(Notification.CATEGORY_MESSAGE)
			.setAutoCancel(true)
			.setContentIntent(open(context, chat))
			.apply {
				if (preview) {
					setStyle(
						Notification.MessagingStyle(Person.Builder().setName("Ich").build()).apply {
							group?.let {
								conversationTitle = it
								setGroupConversation(true)
							}
							// At most six lines, oldest first. A seventh message drops the
							// earliest one.
							for ((who, text, time) in lines)
								addMessage(text, time, Person.Builder().setName(who).build())
						},
					)
					setContentTitle(group ?: who)
					setContentText(body)
				} else {
					// Ohne Inhalt liest niemand mit – die Zahl genuegt.
					setContentTitle(appName(context))
					// With two or more stored lines only the count shows, e.g. "3 neue
					// Nachrichten".
					setContentText(if (lines.size > 1) "$count neue Nachrichten" else body)
				}
			}
			.build()
		// The id comes from the chat, so each new message replaces that chat's entry, and cancel()
		// removes it with the same id.
		context.getSystemService(NotificationManager::class.java)
			.notify(chat.hashCode(), notification)
	}

	/** Entfernt die Mitteilungen eines Gesprächs. */
	fun cancel(context: Context, chat: String) {
		// Clearing the stored lines makes the next message start a fresh list.
		synchronized(lines) { lines.remove(chat); counts.remove(chat) }
		context.getSystemService(NotificationManager::class.java).cancel(chat.hashCode())
	}

	// Öffnet die App, mit Gespräch direkt darin.
	private fun open(context: Context, chat: String?) = PendingIntent.getActivity(
		context, chat?.hashCode() ?: 0,
		Intent(context, MainActivity::class.java)
			.putExtra("gespraech", chat)
			.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
		PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
	)
}
