/*
 * Wraps HTTP access to one base URL: both call and raw build a connection from url plus path, add
 * a bearer header when token is set, and turn any non-2xx status into a LiChatException whose
 * message is "Server: <error> (<code>)". call exchanges JSON and publishes its live connection in
 * open so interrupt can disconnect it. raw streams bytes with progress and cancellation, and
 * interrupt does not reach it. Every connection is disconnected in a finally block.
 */
package io.github.dalnotor.lichat.core

import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

/** Server binding: an optional bearer token, JSON calls and raw binary transfers, with the
 *  user-facing error format "Server: <grund> (HTTP)". */
class Server(url: String, var token: String? = null) {
    val url: String = checkServer(url)
    @Volatile private var open: HttpURLConnection? = null

    /** Sends JSON, parses JSON. On a non-2xx status `{error, vorschlaege[0..2]}` → LiChatException. */
    fun call(method: String, path: String, body: JSONObject? = null, timeoutS: Int = 20): JSONObject {
        val c = (URI("$url$path").toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = timeoutS * 1_000
            setRequestProperty("Content-Type", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        open = c
        try {
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading the status sends the request. A disconnect from interrupt makes this or the
            // body read throw.
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            // A blank body becomes an empty object, and unparseable text becomes null.
            val j = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }.getOrNull()
            if (code !in 200..299) {
                val why = j?.optString("error")?.takeIf { it.isNotBlank() } ?: "Fehler"
                throw LiChatException(
                    "Server: $why ($code)",
                    j?.optJSONArray("vorschlaege")?.let { a -> (0 until minOf(a.length(), 3)).map { a.optString(it) }.filter(String::isNotEmpty) }
                        ?: emptyList()
                )
            }
            // A 2xx reply that is not JSON still fails.
            return j ?: throw LiChatException("Server: unverständliche Antwort ($code)")
        } finally { open = null; c.disconnect() }
    }

    /** Raw bytes, uploaded in 64K chunks. [progress] gets sent/total bytes; [cancelled] aborts with UploadCancelled. */
    fun raw(
        method: String, path: String, data: ByteArray? = null,
        progress: ((Long, Long) -> Unit)? = null, cancelled: () -> Boolean = { false }
    ): ByteArray {
        val c = (URI("$url$path").toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000; readTimeout = 120_000
            setRequestProperty("Content-Type", "application/octet-stream")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
        }
        try {
            if (data != null) {
                c.doOutput = true
                // The length must equal the bytes actually written.
                c.setFixedLengthStreamingMode(data.size)   // stream chunk by chunk, not buffer all
                c.outputStream.use { out ->
                    var off = 0
                    while (off < data.size) {
                        if (cancelled()) throw UploadCancelled()
                        // 150000 bytes go as 65536, 65536, 18928, and progress reports 65536,
                        // 131072, 150000.
                        val n = minOf(65536, data.size - off)
                        out.write(data, off, n)
                        off += n
                        progress?.invoke(off.toLong(), data.size.toLong())
                    }
                }
            }
            val code = c.responseCode
            if (code !in 200..299) {
                val text = c.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                // A missing, non-JSON or blank error falls back to "Fehler".
                val why = runCatching { JSONObject(text).optString("error") }.getOrDefault("").ifBlank { "Fehler" }
                throw LiChatException("Server: $why ($code)")
            }
            return c.inputStream.use { it.readBytes() }
        } finally { c.disconnect() }
    }

    /** Unblocks an in-flight [call]: drops its live connection so its read throws. */
    fun interrupt() { open?.disconnect() }
}
