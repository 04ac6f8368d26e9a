/*
 * Provides the full-screen image screens: a pinch-zoom photo viewer, a preview screen for a
 * pending attachment before sending, and a viewer for photos meant to be seen once. Each screen
 * decodes its bytes through decode, which turns any decoding exception into null; the screens then
 * draw no image, or a document glyph, instead of failing. PhotoViewer and OnceViewer sit inside
 * Dark, which supplies the black backdrop and the close button. OnceViewer also alters the
 * activity window while shown and returns OnceViewerDisposable as its effect's cleanup.
 */
package io.github.dalnotor.lichat.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** Bild-Bytes als ImageBitmap über [FullImages.decode]; null, wenn keine da oder nicht lesbar. */
internal fun decode(bytes: ByteArray?): ImageBitmap? = bytes?.let { runCatching { FullImages.decode(it) }.getOrNull() }

/** Schwarzer Vollbildrahmen mit Schließen-Knopf oben links. */
@Composable
private fun Dark(onClose: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // The empty clickable, with no indication, consumes taps so they never reach whatever lies
    // beneath the full-screen frame.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(remember { MutableInteractionSource() }, null) {}) {
        // Content is drawn first, so the close button added after it in the Box lies on top.
        content()
        // Insets padding keeps the button clear of the system bars. Clip precedes the translucent
        // white fill so the fill is a 40 dp circle.
        Box(
            Modifier.windowInsetsPadding(WindowInsets.systemBars).padding(12.dp).size(40.dp).clip(CircleShape)
                .background(Color(0x33FFFFFF)).clickable(role = Role.Button, onClick = onClose)
                .semantics { contentDescription = "Schließen" },
            contentAlignment = Alignment.Center,
        ) { GlyphIcon(Glyph.Close, Color.White, 18.dp) }
    }
}

/** Ein Foto im Vollbild; mit zwei Fingern zu vergrößern. */
@Composable
fun PhotoViewer(bytes: ByteArray, onClose: () -> Unit) {
    // Keyed on bytes, so decoding reruns only when a different array instance arrives. Scale and
    // offset below are not keyed, so they survive such a change.
    val image = remember(bytes) { decode(bytes) }
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    Dark(onClose) {
        if (image != null) {
            Image(
                image, "Foto",
                Modifier.fillMaxSize().pointerInput(Unit) {
                    // Each gesture step multiplies the pinch factor into the scale and clamps it
                    // to 1..5. Back at scale 1, the offset resets so the photo recentres, which
                    // means panning only accumulates while zoomed. For example, scale 4 pinched by
                    // 0.2 gives 0.8, which is clamped to 1, and the offset returns to zero.
                    detectTransformGestures { _, pan, zoom, _ ->
                        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
                        offset.value = if (scale.floatValue == 1f) Offset.Zero else offset.value + pan
                    }
                }.graphicsLayer {
                    scaleX = scale.floatValue; scaleY = scale.floatValue
                    translationX = offset.value.x; translationY = offset.value.y
                },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Vorschau eines vorgemerkten Anhangs mit den Schaltern Einmal-Ansicht und Verborgen und dem Knopf zum
 * Markieren; [onSend] übernimmt die Wahl.
 */
@Composable
fun PhotoSendSheet(bytes: ByteArray?, onCancel: () -> Unit, onMarkup: () -> Unit, once: Boolean, secret: Boolean,
    label: String, onSend: (Boolean, Boolean) -> Unit) {
    val colors = palette()
    // Returns null when bytes is null or not a readable image, which switches the screen to its
    // document-glyph layout.
    val image = remember(bytes) { decode(bytes) }
    // The switches start from once and secret but are remembered without a key, so later changes
    // to those arguments do not overwrite the user's choice.
    val onceChosen = remember { mutableStateOf(once) }
    val secretChosen = remember { mutableStateOf(secret) }
    // The system back gesture acts like the Abbrechen button.
    BackHandler(onBack = onCancel)
    // The same tap-consuming clickable as in Dark, needed here because this screen does not use
    // Dark.
    Column(Modifier.fillMaxSize().background(Color.Black).windowInsetsPadding(WindowInsets.systemBars)
        .clickable(remember { MutableInteractionSource() }, null) {}) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton("Abbrechen", Color.White, onClick = onCancel)
            Spacer(Modifier.weight(1f))
            // Markup is only offered when the bytes decode to an image.
            if (image != null) TextButton("Markieren", Color.White, onClick = onMarkup)
        }
        // weight(1f) gives the preview all the height left after the top bar, the switch cell and
        // the send row.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            if (image != null) Image(image, "Vorschau", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            else GlyphIcon(Glyph.Document, Color.White, 64.dp)
        }
        Column(Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(12.dp)).background(colors.cell)) {
            SwitchRow("Einmal-Ansicht", onceChosen.value) { onceChosen.value = it }
            SwitchRow("Verborgen", secretChosen.value) { secretChosen.value = it }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Spacer(Modifier.weight(1f))
            // Sending reports the current switch values, not the initial once and secret
            // arguments.
            TextButton(label, colors.blue, 600) { onSend(onceChosen.value, secretChosen.value) }
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity, and returns
 * null if the chain ends without one.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

/**
 * Ein Foto zur einmaligen Ansicht. Verborgene Fotos lassen keine Bildschirmfotos zu; sonst wird ein
 * Bildschirmfoto (ab Android 14) über [onScreenshot] gemeldet.
 */
@Composable
fun OnceViewer(bytes: ByteArray, secret: Boolean, onScreenshot: () -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val image = remember(bytes) { decode(bytes) }
    BackHandler(onBack = onClose)
    // Keyed on secret, so a change disposes the old setup and runs this block again with the new
    // value.
    DisposableEffect(secret) {
        val activity = context.activity()
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays. It is
        // set only for secret photos, and only when an Activity was found.
        if (secret) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Screen capture callbacks exist only from API 34. runCatching turns a failed registration
        // into a null callback, so the viewer still opens.
        val callback = if (Build.VERSION.SDK_INT >= 34 && activity != null) {
            runCatching {
                Activity.ScreenCaptureCallback { onScreenshot() }
                    .also { activity.registerScreenCaptureCallback(activity.mainExecutor, it) }
            }.getOrNull()
        } else null
        // The callback and activity go to OnceViewerDisposable, whose result is the effect's
        // cleanup when the viewer leaves or secret changes.
        OnceViewerDisposable(callback, activity)
    }
    Dark(onClose) {
        if (image != null) Image(image, "Foto zur einmaligen Ansicht", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        // The caption sits bottom-centre, above the system bars, over the photo.
        BasicText("Einmal-Ansicht", Modifier.align(Alignment.BottomCenter).windowInsetsPadding(WindowInsets.systemBars)
            .padding(16.dp), style(15f, 400, Color(0xCCFFFFFF)))
    }
}
