package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Placeholder until issue 8 lands: the screens, sheets and small shared composables, each throwing.
private fun pending(): Nothing = throw NotImplementedError("issue 8")

@Composable
fun SetupScreen(busy: Boolean, problem: String?, linkCode: String?, onLinkDevice: (String) -> Unit, dismissLink: () -> Unit,
    suggestions: List<String>, scanned: Pair<String, String>?, onScan: () -> Unit,
    onRegister: (String, String, String, String, String) -> Unit): Unit = pending()
@Composable fun QrScanner(onResult: (String?) -> Unit): Unit = pending()
@Composable fun LockScreen(onUnlock: () -> Unit): Unit = pending()
@Composable fun AttachmentSheet(onPhoto: () -> Unit, onFile: () -> Unit, onClose: () -> Unit, onCamera: () -> Unit,
    onVoice: () -> Unit): Unit = pending()
@Composable fun PhotoViewer(bytes: ByteArray, onClose: () -> Unit): Unit = pending()
@Composable fun PhotoSendSheet(bytes: ByteArray?, onCancel: () -> Unit, onMarkup: () -> Unit, once: Boolean, secret: Boolean,
    label: String, onSend: (Boolean, Boolean) -> Unit): Unit = pending()
@Composable fun OnceViewer(bytes: ByteArray, secret: Boolean, onScreenshot: () -> Unit, onClose: () -> Unit): Unit = pending()
@Composable fun InviteSheet(invite: Pair<String, String?>?, onShare: (String) -> Unit, onDismiss: () -> Unit): Unit = pending()
@Composable fun ContactCodeSheet(code: String?, username: String, pin: String?, onNewNumber: () -> Unit,
    onDismiss: () -> Unit): Unit = pending()
@Composable fun Explain(onAllow: () -> Unit, onLater: () -> Unit): Unit = pending()
