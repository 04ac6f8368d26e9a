/*
 * Builds three bottom sheets: one for choosing an attachment, one for showing a new invite, and
 * one for showing the user's own contact code. Each sheet passes its close callback both to
 * BottomSheet and to the CancelRow at its foot, so the bottom row closes the sheet the same way
 * dismissing it does. Colours come from palette() and text styles from style(size, weight,
 * colour). The invite and code sheets show a waiting text until their data is non-null, then
 * render it as a QR image with text beneath.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Wahl eines Anhangs: Fotos und Videos, Datei, Kamera oder Sprachnachricht. */
@Composable
fun AttachmentSheet(onPhoto: () -> Unit, onFile: () -> Unit, onClose: () -> Unit, onCamera: () -> Unit, onVoice: () -> Unit) {
    val colors = palette()
    BottomSheet(onClose) {
        // One rounded cell holds all four options. Clip comes before background so the fill
        // follows the 14 dp corners.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.cell)) {
            // Each triple is glyph, label and row callback, and this list order is the order on
            // screen. Every row except the first gets a hairline separator above it, indented by
            // 52 dp so it starts past the icon column: 16 dp row padding plus the 22 dp icon plus
            // the 14 dp gap.
            listOf(
                Triple(Glyph.Photo, "Fotos und Videos", onPhoto),
                Triple(Glyph.Document, "Datei", onFile),
                Triple(Glyph.Camera, "Kamera", onCamera),
                Triple(Glyph.Mic, "Sprachnachricht", onVoice),
            ).forEachIndexed { i, (glyph, label, action) ->
                if (i > 0) Box(Modifier.padding(start = 52.dp).fillMaxWidth().height(0.5.dp).background(colors.separator))
                // Clickable is applied before padding, so the whole padded row responds to taps,
                // not just the icon and text.
                Row(
                    Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = action).padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GlyphIcon(glyph, colors.blue, 22.dp)
                    BasicText(label, Modifier.padding(start = 14.dp), style(17f, 400, colors.label))
                }
            }
        }
        // The cancel row sits below the option cell as its own rounded block and calls the same
        // onClose that was given to BottomSheet.
        CancelRow("Abbrechen", onClose)
    }
}

/** Die abgesetzte Zeile unten in einem Blatt, etwa „Abbrechen“ oder „Fertig“. */
@Composable
internal fun CancelRow(label: String, onClick: () -> Unit) {
    // The label is a centred, bold, blue line in a full-width rounded cell. As with the option
    // rows, clip precedes background and clickable precedes padding, so the rounded padded block
    // is both drawn and tappable.
    val colors = palette()
    BasicText(
        label,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.cell)
            .clickable(role = Role.Button, onClick = onClick).padding(vertical = 14.dp),
        style(17f, 600, colors.blue).copy(textAlign = TextAlign.Center),
    )
}

/**
 * Sheet title at size 20 and weight 600, marked as a semantic heading so accessibility services
 * can navigate by it.
 */
@Composable
internal fun SheetTitle(text: String) {
    BasicText(text, Modifier.semantics { heading() }, style(20f, 600, palette().label))
}

/** Eine neue Einladung: als QR-Code zum Scannen und als Link zum Teilen. Ohne Einladung wird sie noch erstellt. */
@Composable
fun InviteSheet(invite: Pair<String, String?>?, onShare: (String) -> Unit, onDismiss: () -> Unit) {
    val colors = palette()
    BottomSheet(onDismiss) {
        SheetTitle("Einladung")
        // A null invite means it is still being created, so only the waiting text appears and no
        // share button is offered.
        if (invite == null) {
            BasicText("Wird erstellt …", style = style(15f, 400, colors.secondary))
        } else {
            // The pair holds the link first and an optional code second. The link feeds the QR
            // image, the visible text and the share callback.
            val (link, code) = invite
            QrImage(link, 220.dp)
            BasicText(link, style = style(13f, 400, colors.secondary).copy(textAlign = TextAlign.Center))
            // The monospaced code line is left out entirely when the invite carries no code.
            if (code != null) BasicText(code, style = style(22f, 600, colors.label).copy(fontFamily = FontFamily.Monospace))
            BasicText("Wer diesen Code scannt, kann sich bei LiChat anmelden und schreibt dir gleich.",
                style = style(15f, 400, colors.secondary).copy(textAlign = TextAlign.Center))
            // Sharing hands over the link, never the code.
            TextButton("Teilen …", colors.blue, 600) { onShare(link) }
        }
        CancelRow("Fertig", onDismiss)
    }
}

/** Mein Code: andere scannen ihn, um mich als Kontakt hinzuzufügen, oder geben die Nummer ein. */
@Composable
fun ContactCodeSheet(code: String?, username: String, pin: String?, onNewNumber: () -> Unit, onDismiss: () -> Unit) {
    val colors = palette()
    BottomSheet(onDismiss) {
        SheetTitle("Mein Code")
        // Until the code is loaded, the waiting text replaces only the QR image; the username and
        // the number row below still render.
        if (code == null) {
            BasicText("Wird geladen …", style = style(15f, 400, colors.secondary))
        } else {
            QrImage(code, 220.dp)
        }
        BasicText(username, style = style(17f, 600, colors.label))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Without a pin, only the button shows, asking for a number to type. With a pin, the
            // number appears beside a button offering a new one.
            if (pin != null) {
                BasicText("Nummer:", style = style(15f, 400, colors.secondary))
                BasicText(pin, style = style(22f, 600, colors.label).copy(fontFamily = FontFamily.Monospace))
            }
            // The button stays disabled while code is null, whether or not a pin exists.
            TextButton(if (pin == null) "Nummer zum Eintippen …" else "Neue Nummer", colors.blue, enabled = code != null,
                onClick = onNewNumber)
        }
        // The fixed 280 dp width makes the centred hint wrap within that width instead of spanning
        // the sheet.
        Column(Modifier.width(280.dp)) {
            BasicText("Wer den Code scannt oder die Nummer eingibt, kann dir schreiben.",
                style = style(13f, 400, colors.secondary).copy(textAlign = TextAlign.Center))
        }
        CancelRow("Fertig", onDismiss)
    }
}
