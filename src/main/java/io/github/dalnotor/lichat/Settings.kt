package io.github.dalnotor.lichat

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.os.PowerManager

object Settings {
	private fun prefs(context: Context) = context.getSharedPreferences("einstellungen", Context.MODE_PRIVATE)

	/**
	 * Off by default, so content stays hidden until the user turns it on.
	 */
	fun preview(context: Context) = prefs(context).getBoolean("vorschau", false)
	fun setPreview(context: Context, on: Boolean) = prefs(context).edit().putBoolean("vorschau", on).apply()

	fun explained(context: Context) = prefs(context).getBoolean("erklaert", false)
	/**
	 * Only ever set to true. Nothing here resets it.
	 */
	fun setExplained(context: Context) = prefs(context).edit().putBoolean("erklaert", true).apply()

	/** Ob die App überhaupt melden darf. */
	fun notifying(context: Context): Boolean {
		val manager = context.getSystemService(NotificationManager::class.java)
		// Turning notifications off for the whole app outweighs any channel setting.
		if (!manager.areNotificationsEnabled()) return false
		val channel = manager.getNotificationChannel(Notifications.MESSAGES)
		// A missing channel counts as allowed, e.g. before channels() has run.
		return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
	}

	/** Bildschirmsperre: Inhalt erst nach der Geräteanmeldung. */
	fun lock(context: Context) = prefs(context).getBoolean("sperre", false)
	fun setLock(context: Context, on: Boolean) = prefs(context).edit().putBoolean("sperre", on).apply()

	/** Nach wie vielen Sekunden die Sperre greift. */
	fun lockAfter(context: Context) = prefs(context).getInt("sperre_nach", 0)
	/**
	 * Stored in seconds. Reads as 0 when never set.
	 */
	fun setLockAfter(context: Context, seconds: Int) = prefs(context).edit().putInt("sperre_nach", seconds).apply()

	/** Ob das Gerät überhaupt eine Anmeldung hat: ohne wäre die Sperre nichts. */
	fun lockPossible(context: Context): Boolean =
		context.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

	/** Ob die App von der Akku-Optimierung freigestellt ist. */
	fun unrestricted(context: Context): Boolean {
		val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
		return power.isIgnoringBatteryOptimizations(context.packageName)
	}
}
