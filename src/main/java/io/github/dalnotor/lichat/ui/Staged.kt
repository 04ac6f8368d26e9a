package io.github.dalnotor.lichat.ui

import android.net.Uri

/** Zum Versenden vorgemerktes Medium. */
data class Staged(
    val uri: Uri,
    val bytes: ByteArray?,
    val once: Boolean = false,
    val secret: Boolean = false,
    val markedUp: Boolean = false,
    val asFile: Boolean = false,
    val name: String = "Foto.jpg",
    val mime: String = "image/jpeg",
)
