/*
 * Draws the top of the message list: a large title taken from the active filter, a rounded search
 * field, and up to three stacked notices below it. The function reads filterState and both reads
 * and writes queryState, so typing updates the caller's state and recomposes whatever else reads
 * it. The notices show in a fixed order: notifications, battery, then problem text.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

@Composable
internal fun FilterItemContent(
    filterState: MutableState<String>,
    queryState: MutableState<String>,
    colors: Palette,
    problem: String?,
    notifying: Boolean,
    onNotifications: () -> Unit,
    unrestricted: Boolean,
    onUnrestrict: () -> Unit,
) {
    // Takes the second element of the first FILTERS pair whose first element equals the current
    // filter; first throws NoSuchElementException if none matches, so filterState must hold a key
    // listed in FILTERS.
    val filterTitle = FILTERS.first { it.first == filterState.value }.second
    // The key "alle" replaces the looked-up title with "Nachrichten", but the lookup above still
    // runs, so "alle" must also be in FILTERS.
    LargeTitle(if (filterState.value == "alle") "Nachrichten" else filterTitle)

    // The outer padding comes before clip and background, which keeps the 16dp margin outside the
    // filled pill; the padding after background insets the icon and text inside it.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .fillMaxWidth()
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.fill)
            .padding(horizontal = 8.dp),
    ) {
        GlyphIcon(Glyph.Search, color = colors.secondary, size = 17.dp)
        Spacer(Modifier.width(6.dp))
        // Each edit writes straight into queryState; weight(1f) gives the field the row width left
        // after the icon and spacer.
        BasicTextField(
            value = queryState.value,
            onValueChange = { queryState.value = it },
            singleLine = true,
            readOnly = false,
            textStyle = style(17f, 400, colors.label),
            cursorBrush = SolidColor(colors.blue),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false),
            modifier = Modifier.weight(1f).semantics { contentDescription = "Suchen" },
            decorationBox = @Composable { inner -> QueryDecorationBox(queryState, colors, inner) },
        )
    }

    // Tapping only calls the callback; the notice stays until the caller passes notifying as true.
    if (!notifying) {
        BasicText(
            "Mitteilungen sind aus – neue Nachrichten siehst du nur, wenn du LiChat öffnest. Tippe hier, um sie zu erlauben.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).clickable(onClick = onNotifications),
            style = style(13f, 400, colors.blue),
        )
    }
    if (!unrestricted) {
        BasicText(
            "Nachrichten können sich verspäten, solange Android LiChat beim Akku einschränkt. Tippe hier, um das zu ändern.",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp).clickable(onClick = onUnrestrict),
            style = style(13f, 400, colors.blue),
        )
    }
    // A null problem hides this line; any text shows in red with no tap action.
    if (problem != null) {
        BasicText(
            problem,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = style(13f, 400, colors.red),
        )
    }
}
