package io.github.dalnotor.lichat.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** QR-Codes schreiben und aus Fotos lesen. */
object QrCode {
    /** Der Code für [text] als schwarz-weißes Bild mit schmalem Rand. */
    fun bitmap(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    /** Liest den QR-Code eines Fotos; null, wenn keiner zu finden ist. Große Fotos werden verkleinert gelesen. */
    fun read(photo: ByteArray): String? {
        val bitmap = FullImages.decode(photo, 1200)?.asAndroidBitmap() ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            QRCodeReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }
}

/** Zeigt [text] als QR-Code. */
@Composable
fun QrImage(text: String, size: Dp) {
    val image = remember(text) { QrCode.bitmap(text).asImageBitmap() }
    Image(
        image, null,
        Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(Color.White).semantics { contentDescription = "QR-Code" },
        contentScale = ContentScale.Fit, filterQuality = FilterQuality.None,
    )
}

/**
 * Scannt einen QR-Code: die Kamera-App nimmt ein Foto auf (cacheDir/kamera/scan.jpg), das hier gelesen wird.
 * [onResult] bekommt den gelesenen Text oder null, wenn abgebrochen wurde.
 */
@Composable
fun QrScanner(onResult: (String?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val file = remember { File(File(context.cacheDir, "kamera"), "scan.jpg") }
    val hint = remember { mutableStateOf("Richte die Kamera auf den QR-Code.") }
    val failed = remember { mutableStateOf(false) }
    val take = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (!taken || !file.exists()) {
            onResult(null)
        } else {
            hint.value = "Wird gelesen …"
            scope.launch {
                val text = withContext(Dispatchers.Default) { runCatching { QrCode.read(file.readBytes()) }.getOrNull() }
                if (text != null) {
                    onResult(text)
                } else {
                    hint.value = "Kein QR-Code erkannt."
                    failed.value = true
                }
            }
        }
    }
    fun shoot() {
        failed.value = false
        hint.value = "Richte die Kamera auf den QR-Code."
        try {
            file.parentFile?.mkdirs()
            file.delete()
            take.launch(FileProvider.getUriForFile(context, context.packageName + ".dateien", file))
        } catch (e: Exception) {
            hint.value = "Keine Kamera-App gefunden."
            failed.value = true
        }
    }
    LaunchedEffect(Unit) { shoot() }
    BackHandler { onResult(null) }
    Box(
        Modifier.fillMaxSize().background(Color.Black).clickable(remember { MutableInteractionSource() }, null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(32.dp)) {
            GlyphIcon(Glyph.QrCode, Color.White, 64.dp)
            BasicText("QR-Code scannen", style = style(20f, 600, Color.White))
            BasicText(hint.value, style = style(15f, 400, Color(0xCCFFFFFF)).copy(textAlign = TextAlign.Center))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                if (failed.value) TextButton("Noch einmal", palette().blue, 600) { shoot() }
                TextButton("Abbrechen", Color.White) { onResult(null) }
            }
        }
    }
}
