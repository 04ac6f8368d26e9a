package io.github.dalnotor.lichat

import android.content.Context

/** Die Benachrichtigung des geöffneten Gesprächs entfernen. */
fun cancelNotification(ctx: Context, p: Page) {
    // p must be a Page.Chat. Any other page throws ClassCastException.
    Notifications.cancel(ctx, (p as Page.Chat).cid)
}
