/*
 * Renders one row per member of a conversation, followed by a row for adding people when the
 * conversation is active. Each row reads the member's display name and picture from Account, and
 * the current user's own row is labelled "Ich" instead of their name. Removal goes out through the
 * onRemove callback with the member string. The add row only sets the shared picking state to
 * true; nothing here sets it back.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Account

/** The member rows: avatar and name, a remove button for other members of larger groups, and "add people" when active. */
@Composable
internal fun DetailsMemberRows(
    members: List<String>,
    active: Boolean,
    picking: MutableState<Boolean>,
    colors: Palette,
    account: Account,
    onRemove: (String) -> Unit,
) {
    // Rows follow the order of members, and a duplicate entry would produce a second identical
    // row.
    members.forEach { m ->
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(account.display(m), account.picture(m), 32.dp)
            BasicText(
                if (m == account.username) "Ich" else account.display(m),
                Modifier.weight(1f).padding(start = 12.dp),
                style = style(17f, 400, colors.label),
            )
            // All three conditions must hold. With two members no row gets a remove button. With
            // three members in an active conversation, each of the two other members gets one and
            // the current user does not.
            if (members.size > 2 && m != account.username && active) {
                TextButton("Entfernen", colors.red, onClick = { onRemove(m) })
            }
        }
        // The 60dp inset is 16dp row padding plus the 32dp avatar plus the 12dp gap, so the
        // separator starts under the name text.
        Box(Modifier.padding(start = 60.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
    }
    if (active) {
        // Clickable comes before padding so the padded area is also tappable, and mergeDescendants
        // lets accessibility services read the row as one button with this description.
        Row(
            Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = { picking.value = true })
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .semantics(mergeDescendants = true) { contentDescription = "Personen hinzufügen" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(colors.fill),
                contentAlignment = Alignment.Center,
            ) { GlyphIcon(Glyph.Plus, colors.blue, 18.dp) }
            BasicText("Personen hinzufügen", Modifier.padding(start = 12.dp),
                style = style(17f, 400, colors.blue))
        }
    }
}
