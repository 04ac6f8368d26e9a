/*
 * Provides a full-screen photo markup editor in Compose. The user draws strokes, shapes, arrows,
 * text and emoji on a decoded bitmap, can crop or turn it, and gets the result back as encoded
 * bytes. All marks are kept in picture pixel coordinates. paintMarks renders them onto the screen
 * canvas with a fit-to-view factor and offsets, or, through flatten, at scale one into a copy of
 * the bitmap. Cropping and turning bake the current marks into a new base bitmap and clear the
 * list, after saving a snapshot that the undo stack can restore; the same stack holds one null
 * entry for each added mark.
 */
package io.github.dalnotor.lichat.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import io.github.dalnotor.lichat.core.Pictures
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.max
import kotlin.math.sin

/**
 * Written as Long literals because values whose top byte is FF exceed the Int range; toInt keeps
 * the bit pattern, giving the signed ARGB ints that Android Paint uses. Index 1 (opaque white) is
 * checked for label shadows and index 2 is the editor's starting color.
 */
val MARKUP_COLORS = listOf(0xFF000000L, 0xFFFFFFFFL, 0xFFFF3B30L, 0xFFFFCC00L, 0xFF34C759L, 0xFF007AFFL).map { it.toInt() }

/**
 * Editing modes in chip order, with title as the chip caption. Pen and Marker produce Stroke
 * marks, Rect, Oval and Arrow produce Shape marks, and Crop produces no mark.
 */
enum class Tool(val title: String) {
    Pen("Stift"),
    Marker("Marker"),
    Rect("Box"),
    Oval("Kreis"),
    Arrow("Pfeil"),
    Text("Text"),
    Emoji("Emoji"),
    Crop("Zuschneiden"),
}

/**
 * Positions, widths and sizes are in pixels of the edited picture, not the screen, so the same
 * marks can be painted on the view at any size or flattened into the bitmap.
 */
sealed interface Mark {
    data class Stroke(val points: List<Offset>, val color: Int, val width: Float, val marker: Boolean = false) : Mark
    /**
     * a is where the drag started and b where it is now or ended; kinds other than Rect and Oval
     * are drawn as arrows.
     */
    data class Shape(val kind: Tool, val a: Offset, val b: Offset, val color: Int, val width: Float) : Mark
    data class Label(val text: String, val at: Offset, val color: Int, val size: Float) : Mark
    data class Sticker(val emoji: String, val at: Offset, val size: Float) : Mark
}

/**
 * Maps each picture point p to shift + p × scale and multiplies widths and text sizes by scale, so
 * the defaults draw in picture space for flatten. Example: factor 0.27 with dy 345 puts picture
 * point (1000, 400) at screen (270, 453).
 */
fun paintMarks(canvas: Canvas, marks: List<Mark>, scale: Float = 1f, dx: Float = 0f, dy: Float = 0f) {
    fun x(shift: Float, factor: Float, point: Offset) = shift + point.x * factor
    fun y(shift: Float, factor: Float, point: Offset) = shift + point.y * factor
    for (mark in marks) when (mark) {
        is Mark.Stroke -> {
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                style = android.graphics.Paint.Style.STROKE
                strokeCap = android.graphics.Paint.Cap.ROUND
                strokeJoin = android.graphics.Paint.Join.ROUND
                color = mark.color
                // Setting alpha after color replaces the color's own alpha; marker strokes use 90
                // of 255 so the photo shows through.
                alpha = if (mark.marker) 90 else 255
                strokeWidth = mark.width * scale
            }
            if (mark.marker) paint.strokeCap = android.graphics.Paint.Cap.SQUARE
            val path = android.graphics.Path()
            mark.points.firstOrNull()?.let { path.moveTo(x(dx, scale, it), y(dy, scale, it)) }
            mark.points.drop(1).forEach { path.lineTo(x(dx, scale, it), y(dy, scale, it)) }
            // A stroke with a single point gets a 0.1 px segment so the path has length and its
            // cap still paints a visible dot.
            if (mark.points.size == 1) path.lineTo(x(dx, scale, mark.points[0]) + 0.1f, y(dy, scale, mark.points[0]))
            canvas.drawPath(path, paint)
        }
        is Mark.Shape -> {
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                style = android.graphics.Paint.Style.STROKE
                strokeCap = android.graphics.Paint.Cap.ROUND
                strokeJoin = android.graphics.Paint.Join.ROUND
                color = mark.color
                strokeWidth = mark.width * scale
            }
            // Corners are normalized so the rectangle is valid whichever direction the user
            // dragged.
            val rect = android.graphics.RectF(
                min(x(dx, scale, mark.a), x(dx, scale, mark.b)), min(y(dy, scale, mark.a), y(dy, scale, mark.b)),
                max(x(dx, scale, mark.a), x(dx, scale, mark.b)), max(y(dy, scale, mark.a), y(dy, scale, mark.b)),
            )
            when (mark.kind) {
                Tool.Rect -> canvas.drawRect(rect, paint)
                Tool.Oval -> canvas.drawOval(rect, paint)
                else -> {
                    canvas.drawLine(x(dx, scale, mark.a), y(dy, scale, mark.a), x(dx, scale, mark.b), y(dy, scale, mark.b), paint)
                    // Angle of the shaft from a to b on screen. Both head lines start at tip b and
                    // run backwards along that angle turned by ±0.5 rad, each four times the
                    // stroke width long; width 7.5 at scale 1 gives 30 px head lines.
                    val angle = atan2(y(dy, scale, mark.b) - y(dy, scale, mark.a), x(dx, scale, mark.b) - x(dx, scale, mark.a))
                    val head = mark.width * scale * 4
                    listOf(-0.5f, 0.5f).forEach { side ->
                        canvas.drawLine(
                            x(dx, scale, mark.b), y(dy, scale, mark.b),
                            x(dx, scale, mark.b) - head * cos(angle + side), y(dy, scale, mark.b) - head * sin(angle + side),
                            paint,
                        )
                    }
                }
            }
        }
        is Mark.Label -> {
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                color = mark.color
                textSize = mark.size * scale
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                textAlign = android.graphics.Paint.Align.CENTER
                // Shadow radius is a twelfth of the text size. White text gets a dark shadow and
                // every other color a light one, so labels stay readable on both bright and dark
                // areas.
                setShadowLayer(
                    mark.size * scale / 12, 0f, 0f,
                    if (mark.color == MARKUP_COLORS[1]) 0x99000000.toInt() else 0x66FFFFFF,
                )
            }
            // With center alignment, at marks the horizontal middle of the text on its baseline.
            canvas.drawText(mark.text, x(dx, scale, mark.at), y(dy, scale, mark.at), paint)
        }
        is Mark.Sticker -> {
            val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                textSize = mark.size * scale
                textAlign = android.graphics.Paint.Align.CENTER
            }
            // Lowering the baseline by a third of the size roughly centers the glyph vertically on
            // at, the point the editor's drag hit test measures from.
            canvas.drawText(mark.emoji, x(dx, scale, mark.at), y(dy, scale, mark.at) + mark.size * scale / 3, paint)
        }
    }
}

/**
 * Paints the marks at scale one onto a mutable ARGB_8888 copy, leaving the input bitmap unchanged,
 * then optionally cuts out crop.
 */
fun flatten(picture: Bitmap, marks: List<Mark>, crop: android.graphics.RectF? = null): Bitmap {
    val out = picture.copy(Bitmap.Config.ARGB_8888, true)
    paintMarks(Canvas(out), marks)
    if (crop == null) return out
    // Bounds are truncated to whole pixels and clamped so createBitmap always gets an in-range
    // region of at least 1×1. Example: on a 1000 px wide bitmap, left −3.4 becomes 0 and width
    // 1200 becomes 1000.
    val left = crop.left.toInt().coerceIn(0, out.width - 1)
    val top = crop.top.toInt().coerceIn(0, out.height - 1)
    val width = crop.width().toInt().coerceIn(1, out.width - left)
    val height = crop.height().toInt().coerceIn(1, out.height - top)
    return Bitmap.createBitmap(out, left, top, width, height)
}

/**
 * Returns a new bitmap turned a quarter turn clockwise, so width and height swap; the final true
 * filters pixels during the transform.
 */
fun rotated(picture: Bitmap): Bitmap {
    val matrix = android.graphics.Matrix().apply { postRotate(90f) }
    return Bitmap.createBitmap(picture, 0, 0, picture.width, picture.height, matrix, true)
}

/**
 * Decodes bytes into base, collects marks from taps and drags, and on the done button flattens
 * them and passes the encoded result to onDone. Back press and the cancel button call onCancel.
 * State keyed on bytes starts over for a new picture; tool, color and dialog state are kept.
 */
@Composable
fun MarkupEditor(bytes: ByteArray, onCancel: () -> Unit, onDone: (ByteArray) -> Unit) {
    val palette = palette()
    // runCatching turns a decoding exception into null, which makes the editor cancel itself
    // below.
    var base by remember(bytes) { mutableStateOf<Bitmap?>(runCatching { Pictures.forMarkup(bytes) }.getOrNull()) }

    // a null entry stands for a mark added after the previous snapshot
    val undo = remember(bytes) { mutableStateListOf<Pair<Bitmap, List<Mark>>?>() }
    val marks = remember(bytes) { mutableStateListOf<Mark>() }
    var tool by remember { mutableStateOf(Tool.Pen) }
    var color by remember { mutableIntStateOf(MARKUP_COLORS[2]) }
    // The mark being dragged out; it is painted on top of the others but joins marks only when the
    // drag ends.
    var drawing by remember { mutableStateOf<Mark?>(null) }
    // Pending crop rectangle in picture pixels; non-null only while the crop tool is in use.
    var crop by remember(bytes) { mutableStateOf<RectF?>(null) }
    // Picture point for a new label; while non-null the text dialog is shown.
    var typingAt by remember { mutableStateOf<Offset?>(null) }
    var typed by remember { mutableStateOf("") }
    var stickerAt by remember { mutableStateOf<Offset?>(null) }
    // Index in marks of the label or sticker being dragged, or null.
    var moving by remember { mutableStateOf<Int?>(null) }

    // Registered before the early return, so a back press always cancels.
    BackHandler(onBack = onCancel)

    val picture = base
    if (picture == null) {
        // onCancel runs once from an effect instead of during composition, and nothing else is
        // shown.
        LaunchedEffect(Unit) { onCancel() }
        return
    }

    // Base unit for default sizes, so marks keep their size relative to the picture at any
    // resolution. A 1600×1200 photo gives 7.5, hence 12 px pens, 45 px markers, 67.5 px labels and
    // 165 px stickers.
    val scale = min(picture.width, picture.height) / 160f
    // scale and offsets that fit the picture centered into the given area
    fun frameIn(width: Float, height: Float): Triple<Float, Float, Float> {
        // Example: a 4000×3000 photo in a 1080×1500 area gets factor min(0.27, 0.5) = 0.27 and is
        // drawn 1080×810 with offsets 0 and 345.
        val factor = min(width / picture.width, height / picture.height)
        return Triple(factor, (width - picture.width * factor) / 2, (height - picture.height * factor) / 2)
    }
    // Inverse of the screen mapping: subtract the centering offset, then divide by the factor.
    fun toPicture(frame: Triple<Float, Float, Float>, offset: Offset) =
        Offset((offset.x - frame.second) / frame.first, (offset.y - frame.third) / frame.first)
    // Each added mark is paired with one null undo entry, so one undo removes exactly the last
    // mark.
    fun push(mark: Mark) {
        marks.add(mark)
        undo.add(null)
    }
    // A picture snapshot before cropping or turning; at most eight are kept.
    fun snapshot(before: Bitmap) {
        undo.add(before to marks.toList())
        // Only snapshots count toward the limit; the oldest snapshot is dropped while null entries
        // stay.
        while (undo.count { it != null } > 8) undo.removeAt(undo.indexOfFirst { it != null })
    }
    // Consumes the pending crop. A rectangle within one pixel of the full size on both axes counts
    // as no crop and leaves the undo stack alone. Otherwise marks are baked into the cropped
    // bitmap and cleared, because their coordinates refer to the uncropped picture.
    fun applyCrop() {
        val rect = crop ?: return
        crop = null
        if (rect.width() >= picture.width - 1 && rect.height() >= picture.height - 1) return
        snapshot(picture)
        base = flatten(picture, marks.toList(), rect)
        marks.clear()
    }

    Column(Modifier.fillMaxSize().background(Color.Black).windowInsetsPadding(WindowInsets.systemBars)) {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton("Abbrechen", Color.White, onClick = onCancel)
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Pops the newest entry. A null drops the last mark; a snapshot restores bitmap
                // and marks, discards any pending crop and switches from Crop to Pen, since the
                // crop rectangle is gone.
                TextButton("Rückgängig", if (undo.isNotEmpty()) Color.White else Color(0x66FFFFFF), onClick = {
                    if (undo.isEmpty()) return@TextButton
                    val previous = undo.removeAt(undo.lastIndex)
                    if (previous == null) {
                        marks.removeLastOrNull()
                        return@TextButton
                    }
                    base = previous.first
                    marks.clear()
                    marks.addAll(previous.second)
                    crop = null
                    if (tool == Tool.Crop) tool = Tool.Pen
                })
            }
            // A pending crop is included only while the crop tool is still selected.
            TextButton("Fertig", palette.blue, 600, onClick = {
                onDone(Pictures.encode(flatten(picture, marks, if (tool == Tool.Crop) crop else null)))
            })
        }
        Box(Modifier.fillMaxWidth().weight(1f)) {
            Canvas(Modifier.fillMaxSize()
                .semantics { contentDescription = "Foto zum Markieren" }
                .pointerInput(tool, picture) {
                    detectTapGestures(onTap = { offset ->
                        val frame = frameIn(size.width.toFloat(), size.height.toFloat())
                        val at = Offset((offset.x - frame.second) / frame.first, (offset.y - frame.third) / frame.first)
                        when (tool) {
                            Tool.Text -> {
                                typingAt = at
                                typed = ""
                            }
                            Tool.Emoji -> stickerAt = at
                            else -> Unit
                        }
                    })
                }
                .pointerInput(tool, picture, color) {
                    // The frame is computed once when this block starts, from the size at that
                    // moment, and reused for every drag until a key changes.
                    val frame = frameIn(size.width.toFloat(), size.height.toFloat())
                    // On end, the in-progress mark is committed through push; on cancel it is
                    // dropped. Each move converts the pointer to picture space and extends a
                    // stroke or moves a shape's end. A dragged label or sticker shifts by the drag
                    // delta divided by the factor, and in crop mode one corner of the crop moves.
                    detectDragGestures(
                        onDragStart = { offset ->
                            val at = toPicture(frame, offset)
                            moving = null
                            when (tool) {
                                // Widths are in picture pixels: 6 × scale for the marker, 1.6 ×
                                // scale for the pen.
                                Tool.Pen, Tool.Marker -> drawing = Mark.Stroke(
                                    listOf(at), color, if (tool == Tool.Marker) scale * 6f else scale * 1.6f,
                                    marker = tool == Tool.Marker,
                                )
                                // Both ends start at the touch point; onDrag then moves b.
                                Tool.Rect, Tool.Oval, Tool.Arrow -> drawing = Mark.Shape(tool, at, at, color, scale)
                                // Searching from the end picks the topmost mark, the one drawn
                                // last. Labels are hit within 1.5 × their text size of their
                                // anchor and stickers within their size. A miss leaves moving
                                // null, so the drag changes nothing.
                                Tool.Text, Tool.Emoji -> moving = marks.indexOfLast { mark ->
                                    when (mark) {
                                        is Mark.Label -> hypot(mark.at.x - at.x, mark.at.y - at.y) < mark.size * 1.5f
                                        is Mark.Sticker -> hypot(mark.at.x - at.x, mark.at.y - at.y) < mark.size
                                        else -> false
                                    }
                                }.takeIf { it >= 0 }
                                // Crop corners are chosen per move event in onDrag.
                                Tool.Crop -> Unit
                            }
                        },
                        onDragEnd = {
                            drawing?.let { push(it) }
                            drawing = null
                            moving = null
                        },
                        onDragCancel = {
                            drawing = null
                            moving = null
                        },
                        onDrag = { change, drag ->
                            change.consume()
                            val at = toPicture(frame, change.position)
                            val delta = Offset(drag.x / frame.first, drag.y / frame.first)
                            when (val current = drawing) {
                                is Mark.Stroke -> drawing = current.copy(points = current.points + at)
                                is Mark.Shape -> drawing = current.copy(b = at)
                                else -> Unit
                            }
                            moving?.let { index ->
                                when (val mark = marks[index]) {
                                    is Mark.Label -> marks[index] = mark.copy(at = mark.at + delta)
                                    is Mark.Sticker -> marks[index] = mark.copy(at = mark.at + delta)
                                    else -> Unit
                                }
                            }
                            if (tool == Tool.Crop) crop?.let { rect ->
                                val corners = listOf(rect.left to rect.top, rect.right to rect.top, rect.left to rect.bottom, rect.right to rect.bottom)
                                // The corner nearest the finger is moved: 0 top-left, 1 top-right,
                                // 2 bottom-left, 3 bottom-right.
                                val nearest = corners.indices.minBy { hypot(corners[it].first - at.x, corners[it].second - at.y) }
                                val next = android.graphics.RectF(rect)
                                // A tenth of the picture width is the smallest side length, for
                                // both axes, but never more than the picture height. On 1000 px
                                // wide pictures, no side can be shorter than 100 px.
                                val minimum = minOf(picture.width / 10f, picture.height.toFloat())
                                // Each moved edge stays between the picture border and the
                                // opposite edge less minimum. Example: on a 1000×800 picture with
                                // a full rectangle, dragging the top-left corner to (950, 50)
                                // gives left 900 and top 50.
                                when (nearest) {
                                    0 -> { next.left = at.x.coerceIn(0f, rect.right - minimum); next.top = at.y.coerceIn(0f, rect.bottom - minimum) }
                                    1 -> { next.right = at.x.coerceIn(rect.left + minimum, picture.width.toFloat()); next.top = at.y.coerceIn(0f, rect.bottom - minimum) }
                                    2 -> { next.left = at.x.coerceIn(0f, rect.right - minimum); next.bottom = at.y.coerceIn(rect.top + minimum, picture.height.toFloat()) }
                                    else -> { next.right = at.x.coerceIn(rect.left + minimum, picture.width.toFloat()); next.bottom = at.y.coerceIn(rect.top + minimum, picture.height.toFloat()) }
                                }
                                // A new RectF is stored instead of mutating the old one, so the
                                // state change is seen and the canvas redraws.
                                crop = next
                            }
                        },
                    )
                }) {
                // Draws the bitmap filtered into the fitted rectangle, then the committed marks
                // plus the in-progress one, with the same factor and offsets.
                val frame = frameIn(size.width, size.height)
                val native = drawContext.canvas.nativeCanvas
                native.drawBitmap(picture, null, android.graphics.RectF(
                    frame.second, frame.third, frame.second + picture.width * frame.first, frame.third + picture.height * frame.first,
                ), android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG))
                paintMarks(native, marks + listOfNotNull(drawing), frame.first, frame.second, frame.third)
                // Converts the crop to screen space. Four strips above, below, left and right of
                // it dim everything outside the crop without overlapping.
                crop?.let { rect ->
                    val dim = android.graphics.Paint().apply { color = 0x99000000.toInt() }
                    val left = frame.second + rect.left * frame.first
                    val top = frame.third + rect.top * frame.first
                    val right = frame.second + rect.right * frame.first
                    val bottom = frame.third + rect.bottom * frame.first
                    native.drawRect(frame.second, frame.third, frame.second + picture.width * frame.first, top, dim)
                    native.drawRect(frame.second, bottom, frame.second + picture.width * frame.first, frame.third + picture.height * frame.first, dim)
                    native.drawRect(frame.second, top, left, bottom, dim)
                    native.drawRect(right, top, frame.second + picture.width * frame.first, bottom, dim)
                    val border = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = Color.White.toArgb()
                        style = android.graphics.Paint.Style.STROKE
                        strokeWidth = 2.dp.toPx()
                    }
                    native.drawRect(left, top, right, bottom, border)
                    val handle = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
                        this.color = Color.White.toArgb()
                        style = android.graphics.Paint.Style.STROKE
                        strokeWidth = 5.dp.toPx()
                    }
                    val armLength = 18.dp.toPx()
                    // Each corner gets an L of two lines; the sign pairs point both arms inward
                    // along the rectangle's edges.
                    listOf(floatArrayOf(left, top, 1f, 1f), floatArrayOf(right, top, -1f, 1f), floatArrayOf(left, bottom, 1f, -1f), floatArrayOf(right, bottom, -1f, -1f)).forEach { corner ->
                        native.drawLine(corner[0], corner[1], corner[0] + corner[2] * armLength, corner[1], handle)
                        native.drawLine(corner[0], corner[1], corner[0], corner[1] + corner[3] * armLength, handle)
                    }
                }
            }
        }
        // The color row is hidden for Emoji and Crop, which do not use the chosen color.
        if (tool != Tool.Emoji && tool != Tool.Crop) Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterHorizontally)) {
            MARKUP_COLORS.forEach { value ->
                Box(Modifier.size(28.dp).clip(CircleShape).background(Color(value))
                    .border(if (value == color) 3.dp else 1.dp, if (value == color) palette.blue else Color(0x66FFFFFF), CircleShape)
                    .clickable { color = value }
                    .semantics { contentDescription = "Farbe" })
            }
        }
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Tool.entries.forEach { item ->
                BasicText(item.title,
                    Modifier.clip(RoundedCornerShape(16.dp))
                        .background(if (item == tool) Color.White else Color(0x33FFFFFF))
                        .clickable {
                            // Leaving Crop applies the pending crop. Entering Crop starts with the
                            // full picture, so tapping Crop again while cropping resets the
                            // selection without applying it.
                            if (tool == Tool.Crop && item != Tool.Crop) applyCrop()
                            tool = item
                            if (item == Tool.Crop) crop = android.graphics.RectF(0f, 0f, picture.width.toFloat(), picture.height.toFloat())
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    style = style(15f, 600, if (item == tool) Color.Black else Color.White))
            }
            BasicText("Drehen",
                Modifier.clip(RoundedCornerShape(16.dp))
                    .background(Color(0x33FFFFFF))
                    .clickable {
                        // Any pending crop is applied first, so current reads the possibly new
                        // base and not the older picture.
                        applyCrop()
                        val current = base ?: picture
                        snapshot(current)
                        // Marks are baked in before turning, since their coordinates would not
                        // match the turned bitmap.
                        base = rotated(flatten(current, marks.toList()))
                        marks.clear()
                        if (tool == Tool.Crop) tool = Tool.Pen
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                style = style(15f, 600, Color.White))
        }
    }
    // Modal text dialog over the editor for the label placed at the tapped point.
    typingAt?.let { at ->
        Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
            Column(Modifier.padding(24.dp).clip(RoundedCornerShape(14.dp)).background(palette.cell).padding(16.dp)) {
                BasicTextField(typed, onValueChange = { typed = it },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Text" },
                    textStyle = style(20f, 600, palette.label),
                    singleLine = true,
                    cursorBrush = SolidColor(palette.blue),
                    decorationBox = { inner ->
                        Box {
                            // Placeholder shown only while the field is empty.
                            if (typed.isEmpty()) BasicText("Text", style = style(20f, 600, palette.label.copy(alpha = 0.4f)))
                            inner()
                        }
                    })
                Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    TextButton("Abbrechen", palette.blue, onClick = { typingAt = null })
                    // Blank input just closes the dialog; otherwise the trimmed text is added at 9
                    // × scale in the current color.
                    TextButton("Hinzufügen", palette.blue, 600, onClick = {
                        if (typed.isNotBlank()) push(Mark.Label(typed.trim(), at, color, scale * 9f))
                        typingAt = null
                    })
                }
            }
        }
    }
    // Tapping the dimmed backdrop closes the picker without adding anything.
    stickerAt?.let { at ->
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).clickable { stickerAt = null }, contentAlignment = Alignment.BottomCenter) {
            // The picked emoji becomes a sticker at the tapped point, 22 × scale in size, and the
            // picker closes.
            EmojiPicker({ emoji ->
                push(Mark.Sticker(emoji, at, scale * 22f))
                stickerAt = null
            }, Modifier.fillMaxWidth().height(320.dp))
        }
    }
}
