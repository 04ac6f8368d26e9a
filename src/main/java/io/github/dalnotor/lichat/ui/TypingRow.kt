/*
 * Renders a typing indicator row in a lazy list, naming every typing account through
 * Account.display and merging the row into one accessibility node.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Account

@Composable
internal fun LazyItemScope.TypingRow(typing: List<String>, account: Account, isGroup: Boolean) {
    // Display names are joined with commas for the spoken description, so two users read as "A, B
    // tippt".
    val who = typing.joinToString(", ") { account.display(it) }
    Column(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .semantics(mergeDescendants = true) { contentDescription = "$who tippt" },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // The bubble's visible label is built separately by typingLabel from the same display
        // names.
        TypingBubble(isGroup, typingLabel(typing.map { account.display(it) }))
    }
}
