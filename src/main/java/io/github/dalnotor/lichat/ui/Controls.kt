/*
 * Shared UI pieces used across screens: a text button, a set of icons drawn on a Canvas, a switch
 * row, avatars, a large title, a search hint and bottom sheets. Every glyph is given in
 * coordinates on a 24-unit square and scaled by u, so icons keep their shape at any size.
 * BottomSheet supplies the dimmed backdrop, Back handling and the panel. ChoiceSheet fills that
 * panel with options and a cancel row and reports either a picked index or a dismissal. Colours
 * come from palette() and text styles from style().
 */
package io.github.dalnotor.lichat.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** Tippbare Beschriftung; gedimmt, solange sie nicht aktiv ist. */
@Composable
fun TextButton(text: String, color: Color, weight: Int = 400, enabled: Boolean = true, onClick: () -> Unit) {
    // When disabled, the colour's own alpha is multiplied by 0.4, so an already translucent colour
    // stays relatively dimmer. clickable ignores taps in that state.
    BasicText(
        text,
        Modifier.clip(RoundedCornerShape(8.dp)).clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        style(17f, weight, if (enabled) color else color.copy(alpha = color.alpha * 0.4f)),
    )
}

/** Ein Zeichen aus [Glyph], als einfache Linien und Flächen auf einem 24er-Raster gezeichnet. */
@Composable
fun GlyphIcon(glyph: Glyph, color: Color, size: Dp) {
    // The canvas is square, size by size.
    Canvas(Modifier.size(size)) { drawGlyph(glyph, color) }
}

/**
 * Draws glyph into the current canvas, mapping the 24-unit grid onto its shorter side. The local
 * helpers take grid coordinates and multiply them by u themselves.
 */
private fun DrawScope.drawGlyph(glyph: Glyph, color: Color) {
    // Example: a 48px canvas gives u = 2, so grid point (12, 12) lands at (24, 24). Using the
    // shorter side keeps a non-square area in proportion.
    val u = size.minDimension / 24f
    // The stroke width scales with u too, so lines stay 1.8 units thick at every size.
    val stroke = Stroke(width = 1.8f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
    // Takes flat x,y pairs: the first pair is the start point, each further pair adds a straight
    // segment. An odd number of values fails on the missing last y.
    fun path(vararg p: Float, close: Boolean = false) = Path().apply {
        moveTo(p[0] * u, p[1] * u)
        for (i in 2 until p.size step 2) lineTo(p[i] * u, p[i + 1] * u)
        if (close) close()
    }
    // line draws an open stroked path, shape closes it first, and fill fills the closed outline.
    fun line(vararg p: Float) = drawPath(path(*p), color, style = stroke)
    fun shape(vararg p: Float) = drawPath(path(*p, close = true), color, style = stroke)
    fun fill(vararg p: Float) = drawPath(path(*p, close = true), color)
    // The radius is in grid units. filled switches between a solid disc and a ring.
    fun circle(x: Float, y: Float, r: Float, filled: Boolean = false) =
        drawCircle(color, r * u, Offset(x * u, y * u), style = if (filled) androidx.compose.ui.graphics.drawscope.Fill else stroke)
    // Takes left, top, right and bottom edges in grid units. The corner radius defaults to 2
    // units.
    fun box(l: Float, t: Float, r: Float, b: Float, radius: Float = 2f, filled: Boolean = false) =
        drawRoundRect(color, Offset(l * u, t * u), Size((r - l) * u, (b - t) * u), CornerRadius(radius * u),
            style = if (filled) androidx.compose.ui.graphics.drawscope.Fill else stroke)
    // Shared by Bell and BellOff, so both draw the same outline.
    fun bell() {
        drawPath(Path().apply {
            moveTo(6 * u, 17 * u); lineTo(6 * u, 11 * u)
            cubicTo(6 * u, 4 * u, 18 * u, 4 * u, 18 * u, 11 * u); lineTo(18 * u, 17 * u)
        }, color, style = stroke)
        line(4f, 17f, 20f, 17f); line(10f, 20.5f, 14f, 20.5f)
    }
    // An 18×14 box starting at top. Its inner line dips from top+8 to top+11 between x 8 and 16,
    // forming the notch of an inbox tray.
    fun tray(top: Float) {
        box(3f, top, 21f, top + 14f)
        line(3f, top + 8f, 8f, top + 8f, 9.5f, top + 11f, 14.5f, top + 11f, 16f, top + 8f, 21f, top + 8f)
    }
    // flip mirrors every x around the grid: with flip, x(10) is 14, so Forward points right. shift
    // moves the arrow head right to leave room for ReplyAll's second head.
    fun replyArrow(flip: Boolean, shift: Float = 0f) {
        fun x(v: Float) = if (flip) 24f - v else v
        line(x(10f + shift), 5f, x(4f + shift), 11f, x(10f + shift), 17f)
        drawPath(Path().apply {
            moveTo(x(4f + shift) * u, 11 * u); lineTo(x(14f) * u, 11 * u)
            quadraticTo(x(20f) * u, 11 * u, x(20f) * u, 18 * u)
        }, color, style = stroke)
    }
    when (glyph) {
        Glyph.Back -> line(15f, 4f, 7f, 12f, 15f, 20f)
        Glyph.Chevron -> line(9f, 4f, 17f, 12f, 9f, 20f)
        Glyph.Search -> { circle(10f, 10f, 6.5f); line(15f, 15f, 21f, 21f) }
        Glyph.Compose -> { line(11f, 5f, 4f, 5f, 4f, 20f, 19f, 20f, 19f, 13f); line(10f, 14f, 20f, 4f) }
        Glyph.Filter -> { line(4f, 7f, 20f, 7f); line(7f, 12f, 17f, 12f); line(10f, 17f, 14f, 17f) }
        Glyph.FilterOn -> { circle(12f, 12f, 10f); line(7f, 8.5f, 17f, 8.5f); line(9f, 12f, 15f, 12f); line(11f, 15.5f, 13f, 15.5f) }
        Glyph.Inbox -> tray(5f)
        Glyph.Inboxes -> { line(5f, 3f, 19f, 3f); tray(6f) }
        Glyph.Sent -> { shape(3f, 11f, 21f, 3f, 13f, 21f, 11f, 13f); line(11f, 13f, 21f, 3f) }
        Glyph.Drafts -> { shape(6f, 3f, 14f, 3f, 19f, 8f, 19f, 21f, 6f, 21f); line(9f, 17f, 16f, 10f) }
        Glyph.Trash -> { line(4f, 6f, 20f, 6f); line(9f, 6f, 9f, 3f, 15f, 3f, 15f, 6f); line(6f, 6f, 7f, 21f, 17f, 21f, 18f, 6f) }
        Glyph.Archive -> { box(3f, 4f, 21f, 8.5f, 1f); line(5f, 8.5f, 5f, 20f, 19f, 20f, 19f, 8.5f); line(10f, 12f, 14f, 12f) }
        Glyph.Junk -> { shape(8f, 3f, 16f, 3f, 21f, 8f, 21f, 16f, 16f, 21f, 8f, 21f, 3f, 16f, 3f, 8f); line(9f, 9f, 15f, 15f); line(15f, 9f, 9f, 15f) }
        Glyph.Folder -> shape(3f, 6f, 9f, 6f, 11f, 8f, 21f, 8f, 21f, 19f, 3f, 19f)
        Glyph.Flag -> { line(5f, 21f, 5f, 3f); shape(5f, 4f, 18f, 4f, 15f, 8.5f, 18f, 13f, 5f, 13f) }
        Glyph.Star -> {
            // Ten points, 36° apart, alternate between radius 10 and 4.2, starting at -90°
            // (straight up). Example: i = 0 gives (12, 2.5), the top tip.
            val p = FloatArray(20)
            for (i in 0 until 10) {
                val r = if (i % 2 == 0) 10f else 4.2f
                val a = Math.PI * (i * 36 - 90) / 180
                p[2 * i] = 12f + r * cos(a).toFloat(); p[2 * i + 1] = 12.5f + r * sin(a).toFloat()
            }
            fill(*p)
        }
        Glyph.Reply -> replyArrow(false)
        // Draws the shifted arrow plus a second head further left.
        Glyph.ReplyAll -> { replyArrow(false, 3f); line(7f, 5f, 1f, 11f, 7f, 17f) }
        Glyph.Forward -> replyArrow(true)
        Glyph.Move -> { shape(3f, 6f, 9f, 6f, 11f, 8f, 21f, 8f, 21f, 19f, 3f, 19f); line(8f, 13.5f, 16f, 13.5f); line(13f, 10.5f, 16f, 13.5f, 13f, 16.5f) }
        Glyph.Paperclip -> line(16f, 7f, 16f, 17f, 12f, 21f, 8f, 17f, 8f, 5f, 11f, 2.5f, 14f, 5f, 14f, 16f, 12f, 18f, 10f, 16f, 10f, 8f)
        Glyph.More -> { circle(5f, 12f, 1.8f, true); circle(12f, 12f, 1.8f, true); circle(19f, 12f, 1.8f, true) }
        Glyph.Envelope -> { box(3f, 5.5f, 21f, 18.5f); line(3.5f, 6.5f, 12f, 13f, 20.5f, 6.5f) }
        Glyph.ArrowUp -> { line(12f, 20f, 12f, 4f); line(6f, 10f, 12f, 4f, 18f, 10f) }
        Glyph.Shield -> shape(12f, 3f, 20f, 6f, 20f, 12f, 17f, 18f, 12f, 21f, 7f, 18f, 4f, 12f, 4f, 6f)
        Glyph.Close -> { line(6f, 6f, 18f, 18f); line(18f, 6f, 6f, 18f) }
        Glyph.Check -> line(4.5f, 12.5f, 9.5f, 17.5f, 19.5f, 6.5f)
        Glyph.Photo -> { box(3f, 5f, 21f, 19f); line(3f, 17f, 9f, 11f, 14f, 16f, 17f, 13f, 21f, 17f); circle(16f, 9f, 1.5f, true) }
        Glyph.Calendar -> { box(3f, 5f, 21f, 20f); line(3f, 10f, 21f, 10f); line(8f, 3f, 8f, 7f); line(16f, 3f, 16f, 7f) }
        Glyph.Clock -> { circle(12f, 12f, 9f); line(12f, 7f, 12f, 12f, 16f, 14f) }
        Glyph.Handle -> { line(6f, 10f, 18f, 10f); line(6f, 14f, 18f, 14f) }
        Glyph.Person -> {
            circle(12f, 8f, 4f)
            drawPath(Path().apply { moveTo(4 * u, 21 * u); quadraticTo(12 * u, 9 * u, 20 * u, 21 * u) }, color, style = stroke)
        }
        Glyph.Cart -> { line(2f, 4f, 5f, 4f, 8f, 16f, 19f, 16f, 21f, 7f, 6f, 7f); circle(9f, 20f, 1.5f, true); circle(18f, 20f, 1.5f, true) }
        Glyph.Megaphone -> { shape(3f, 10f, 7f, 10f, 17f, 5f, 17f, 19f, 7f, 14f, 3f, 14f); line(7f, 14f, 9f, 20f) }
        Glyph.Tag -> { shape(3f, 3f, 11f, 3f, 21f, 13f, 13f, 21f, 3f, 11f); circle(7.5f, 7.5f, 1.5f, true) }
        Glyph.Gear -> {
            circle(12f, 12f, 3f); circle(12f, 12f, 6.5f)
            // Eight spokes, 45° apart, from the ring at radius 6.5 out to 9.5. Example: i = 2
            // gives a = π/2, a spoke from (12, 18.5) to (12, 21.5).
            for (i in 0 until 8) {
                val a = Math.PI * i / 4
                line(12f + 6.5f * cos(a).toFloat(), 12f + 6.5f * sin(a).toFloat(), 12f + 9.5f * cos(a).toFloat(), 12f + 9.5f * sin(a).toFloat())
            }
        }
        Glyph.BellOff -> { bell(); line(3f, 3f, 21f, 21f) }
        Glyph.Lock -> {
            box(5f, 11f, 19f, 21f)
            drawPath(Path().apply {
                moveTo(8 * u, 11 * u); lineTo(8 * u, 7 * u); cubicTo(8 * u, 2 * u, 16 * u, 2 * u, 16 * u, 7 * u); lineTo(16 * u, 11 * u)
            }, color, style = stroke)
        }
        Glyph.Seal -> {
            val p = FloatArray(32)
            // Sixteen points, 22.5° apart, alternating radius 10 and 8.2, form a wavy ring. The
            // check mark is drawn inside it.
            for (i in 0 until 16) {
                val r = if (i % 2 == 0) 10f else 8.2f
                val a = Math.PI * i / 8
                p[2 * i] = 12f + r * cos(a).toFloat(); p[2 * i + 1] = 12f + r * sin(a).toFloat()
            }
            shape(*p); line(8f, 12.5f, 11f, 15.5f, 16.5f, 9f)
        }
        Glyph.Share -> { line(8f, 10f, 5f, 10f, 5f, 21f, 19f, 21f, 19f, 10f, 16f, 10f); line(12f, 15f, 12f, 2.5f); line(8f, 6.5f, 12f, 2.5f, 16f, 6.5f) }
        Glyph.Bell -> bell()
        Glyph.Plus -> { line(12f, 4f, 12f, 20f); line(4f, 12f, 20f, 12f) }
        Glyph.Mic -> {
            box(9f, 2.5f, 15f, 15f, 3f)
            drawPath(Path().apply { moveTo(5 * u, 11 * u); cubicTo(5 * u, 20.5f * u, 19 * u, 20.5f * u, 19 * u, 11 * u) }, color, style = stroke)
            line(12f, 18f, 12f, 21.5f)
        }
        Glyph.Play -> fill(7f, 4f, 20f, 12f, 7f, 20f)
        Glyph.Pause -> { box(6f, 4f, 10f, 20f, 1f, true); box(14f, 4f, 18f, 20f, 1f, true) }
        Glyph.Stop -> box(6f, 6f, 18f, 18f, 2f, true)
        Glyph.Document -> { shape(6f, 3f, 14f, 3f, 19f, 8f, 19f, 21f, 6f, 21f); line(14f, 3f, 14f, 8f, 19f, 8f) }
        Glyph.Camera -> { shape(3f, 7f, 8f, 7f, 10f, 4.5f, 14f, 4.5f, 16f, 7f, 21f, 7f, 21f, 19f, 3f, 19f); circle(12f, 13f, 3.5f) }
        Glyph.QrCode -> {
            box(3f, 3f, 10f, 10f, 1f); box(14f, 3f, 21f, 10f, 1f); box(3f, 14f, 10f, 21f, 1f)
            box(5.5f, 5.5f, 7.5f, 7.5f, 0.5f, true); box(16.5f, 5.5f, 18.5f, 7.5f, 0.5f, true); box(5.5f, 16.5f, 7.5f, 18.5f, 0.5f, true)
            box(14f, 14f, 17f, 17f, 0.5f, true); box(18f, 18f, 21f, 21f, 0.5f, true)
        }
        // A 4×3 grid of dots: columns at x 6, 12 and 18, rows at y 3.5, 9.2, 14.9 and 20.6.
        Glyph.Keypad -> for (row in 0 until 4) for (col in 0 until 3) circle(6f + col * 6f, 3.5f + row * 5.7f, 1.6f, true)
    }
}

/** Zeile mit Beschriftung und Schalter; die ganze Zeile schaltet um. */
@Composable
fun SwitchRow(title: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val colors = palette()
    // toggleable puts the whole row in charge, announced as a switch. The drawn track and thumb
    // are decoration only.
    Row(
        Modifier.fillMaxWidth().toggleable(value = on, role = Role.Switch, onValueChange = onChange)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(title, Modifier.weight(1f), style(17f, 400, colors.label))
        // A 51×31 track with 2dp padding leaves 27dp, exactly the thumb's size. Alignment moves
        // the thumb to the end when on.
        Box(
            Modifier.width(51.dp).height(31.dp).clip(CircleShape).background(if (on) colors.green else colors.fill).padding(2.dp),
            contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
        ) { Box(Modifier.size(27.dp).clip(CircleShape).background(Color.White)) }
    }
}

/** Rundes Profilbild; ohne Bild die Initialen auf grauem Verlauf. */
@Composable
fun Avatar(name: String, picture: ByteArray?, size: Dp) {
    val colors = palette()
    // Decoding is remembered per picture array. When decode gives null, initials are shown
    // instead.
    val image = remember(picture) { decode(picture) }
    if (image != null) {
        Image(image, null, Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
    } else {
        // Example: "anna-lena.k" splits into anna, lena and k, and the first two give "AL". An
        // empty or blank name gives an empty string.
        val initials = name.split(' ', '.', '_', '-').filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.take(1).uppercase() }
        Box(
            Modifier.size(size).clip(CircleShape).background(Brush.verticalGradient(listOf(colors.avatarTop, colors.avatarBottom))),
            contentAlignment = Alignment.Center,
        ) { BasicText(initials, style = style(size.value * 0.4f, 600, Color.White)) }
    }
}

/** Große Seitenüberschrift. */
@Composable
fun LargeTitle(text: String) {
    BasicText(
        text,
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp).semantics { heading() },
        style(34f, 700, palette().label),
    )
}

/** Rahmen des Suchfelds: zeigt „Suchen“, solange nichts eingegeben ist. */
@Composable
fun QueryDecorationBox(query: MutableState<String>, colors: Palette, inner: @Composable () -> Unit) {
    // The hint and the field share one box at the start edge, so the hint sits where the text
    // begins.
    Box(contentAlignment = Alignment.CenterStart) {
        if (query.value.isEmpty()) BasicText("Suchen", style = style(17f, 400, colors.secondary))
        inner()
    }
}

/** Blatt, das von unten über abgedunkeltem Inhalt liegt; Tippen daneben oder Zurück schließt es. */
@Composable
internal fun BottomSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val colors = palette()
    // Back dismisses the sheet for as long as it is composed.
    BackHandler(onBack = onDismiss)
    // A null indication means tapping the dimmed area closes the sheet without a ripple.
    Box(
        Modifier.fillMaxSize().background(Color(0x66000000))
            .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty clickable takes taps on the panel, so they do not reach the backdrop and
        // dismiss the sheet.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)).background(colors.grouped)
                .clickable(remember { MutableInteractionSource() }, null) {}
                .windowInsetsPadding(WindowInsets.navigationBars).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

/** Auswahlblatt: eine Liste von Möglichkeiten und „Abbrechen“; [selected] ist hervorgehoben (-1: keine). */
@Composable
fun ChoiceSheet(options: List<String>, selected: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    val colors = palette()
    BottomSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.cell)) {
            options.forEachIndexed { i, option ->
                if (i > 0) Box(Modifier.fillMaxWidth().height(0.5.dp).background(colors.separator))
                BasicText(
                    option,
                    Modifier.fillMaxWidth().clickable(role = Role.Button) { onPick(i) }.padding(vertical = 16.dp),
                    style(20f, if (i == selected) 600 else 400, colors.blue).copy(textAlign = TextAlign.Center),
                )
            }
        }
        // The cancel row calls the same onDismiss as Back and a tap on the backdrop.
        CancelRow("Abbrechen", onDismiss)
    }
}
