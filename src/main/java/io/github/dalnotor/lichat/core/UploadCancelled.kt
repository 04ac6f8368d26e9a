package io.github.dalnotor.lichat.core

/** Thrown when an upload is cancelled mid-stream. */
class UploadCancelled : RuntimeException("Abgebrochen")
