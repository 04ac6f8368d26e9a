/*
 * Renders the preference and action rows of a conversation's details: two switches, then a block
 * row for one-to-one chats or a leave row for groups. Current values come from Account keyed by
 * cid, and every change is routed to a callback in GroupActions.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Account

/** The preference + action rows (mute, receipts, optional block / group-leave). */
@Composable
internal fun DetailsSettingRows(
    isGroup: Boolean,
    account: Account,
    cid: String,
    actions: GroupActions,
    colors: Palette,
    others: List<String>,
) {
    // Only the label differs between group and one-to-one chats. Both cases read
    // account.muted(cid) and write through actions.mute.
    SwitchRow(
        if (isGroup) "Nur bei Erwähnung benachrichtigen" else "Mitteilungen stummschalten",
        account.muted(cid), actions.mute,
    )
    Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
    SwitchRow("Lesebestätigungen senden", account.receiptsFor(cid), actions.receipts)
    // The size check makes others[0] safe. The block row also needs actions.block to be non-null,
    // otherwise nothing is drawn.
    if (!isGroup && others.size == 1) {
        actions.block?.let { blockUser ->
            val u = others[0]
            // The label and the toggle value both come from isBlocked. For a blocked user, tapping
            // calls blockUser(u, false) and the label ends in "nicht mehr blockieren".
            val isBlocked = account.blocked.has(u)
            Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
            BasicText(
                account.display(u) + if (isBlocked) " nicht mehr blockieren" else " blockieren",
                Modifier.fillMaxWidth().clickable { blockUser(u, !isBlocked) }.padding(16.dp),
                style = style(17f, 400, colors.red),
            )
        }
    }
    if (isGroup) {
        Box(Modifier.padding(start = 16.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
        BasicText("Unterhaltung verlassen", Modifier.fillMaxWidth().clickable(onClick = actions.leave).padding(16.dp),
            style = style(17f, 400, colors.red))
    }
}
