/*
 * Keeps recent emojis as one space-joined preference string; add reads the current list through
 * get and then rewrites the string.
 */
package io.github.dalnotor.lichat.ui

import android.content.Context

/** Zuletzt benutzte Emojis: hoechstens sechzehn, neueste zuerst, in
 *  SharedPreferences. */
object RecentEmojis {
    private const val KEY = "zuletzt_emojis"

    /**
     * The empty-string filter turns an unset key into an empty list.
     */
    fun get(context: Context): List<String> =
        context.getSharedPreferences("lichat_emoji", Context.MODE_PRIVATE)
            .getString(KEY, "")!!
            .split(" ").filter { it.isNotEmpty() }

    fun add(context: Context, emoji: String) {
        // A repeated emoji moves to the front without being duplicated, and entries past sixteen
        // are dropped.
        val list = (listOf(emoji) + get(context).filter { it != emoji }).take(16)
        context.getSharedPreferences("lichat_emoji", Context.MODE_PRIVATE)
            .edit().putString(KEY, list.joinToString(" ")).apply()
    }
}
