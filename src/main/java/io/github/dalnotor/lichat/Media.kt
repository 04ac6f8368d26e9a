package io.github.dalnotor.lichat

import android.content.Context
import android.content.Intent
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.Gif
import io.github.dalnotor.lichat.core.LiChatException
import io.github.dalnotor.lichat.core.Mp4
import io.github.dalnotor.lichat.core.Pictures
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.sqrt
import org.json.JSONObject

/**
 * Versand von Anhängen sowie Aufnahme und Wiedergabe von Sprachnachrichten.
 *
 * Aufgenommen wird als AAC in einem M4A-Container.
 */
class Media(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private var started = 0L
    /**
     * Amplitude samples of the current recording only. stopRecording empties the list.
     */
    private val levels = mutableListOf<Int>()

    /** Wiedergabe-Tempo: eins, dann eins-fünf, dann zwei. */
    var speed = 1f
        private set

    /**
     * Every recording uses the same file, so a new recording overwrites the previous one.
     */
    private val recordFile: File get() = File(context.cacheDir, "aufnahme.m4a")

    // ——— Senden ———————————————————————————————————————————————————

    /**
     * Liest eine gewählte Datei ein und verschickt sie. Ohne lesbaren Namen heißt
     * sie „Datei“, ohne bekannten Typ gilt sie als application/octet-stream.
     */
    fun send(
        account: Account,
        cid: String,
        uri: Uri,
        asFile: Boolean,
        once: Boolean = false,
        secret: Boolean = false,
        caption: String = "",
        album: JSONObject? = null,
        defer: Boolean = false
    ): JSONObject {
        val resolver = context.contentResolver
        // A missing type falls back to octet-stream, which sends the bytes through the unchanged
        // file branch.
        val mime = resolver.getType(uri) ?: "application/octet-stream"
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: "Datei"
        // The whole file is read into memory before sending.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw LiChatException("Datei nicht lesbar")
        return send(account, cid, bytes, name, mime, asFile, once, secret, caption, album, defer)
    }

    fun send(
        account: Account,
        cid: String,
        bytes: ByteArray,
        name: String,
        mime: String,
        asFile: Boolean,
        once: Boolean = false,
        secret: Boolean = false,
        caption: String = "",
        album: JSONObject? = null,
        defer: Boolean = false,
        wave: List<Int> = emptyList(),
        seconds: Double = 0.0
    ): JSONObject {
        // GIFs gehen ohne Metadaten als Bild raus, auch wenn sie als Datei gewählt wurden.
        if (mime == "image/gif" || Gif.isGif(bytes)) {
            val cleaned = Gif.withoutMetadata(bytes)
            val preview = Pictures.photo(cleaned).second
            return account.sendAttachment(
                cid, cleaned, name.substringBeforeLast('.') + ".gif", "image/gif",
                kind = "bild", preview = preview,
                once = once, secret = secret, caption = caption,
                album = album, defer = defer
            )
        }
        return when {
            !asFile && mime.startsWith("image/") -> {
                val (photo, preview) = Pictures.photo(bytes)
                account.sendAttachment(
                    cid, photo, name.substringBeforeLast('.') + ".jpg", "image/jpeg",
                    kind = "bild", preview = preview,
                    once = once, secret = secret, caption = caption,
                    album = album, defer = defer
                )
            }
            !asFile && mime.startsWith("video/") -> {
                val cleaned = clean(bytes, "mp4")
                    ?: throw LiChatException("Video lässt sich nicht ohne Ortsangaben verschicken")
                // Das Vorschaubild wird aus einer Datei im Cache gelesen.
                val local = File(context.cacheDir, "video-vorschau").also { it.writeBytes(cleaned) }
                val preview = try {
                    Pictures.videoPreview(local)
                } finally {
                    local.delete()
                }
                account.sendAttachment(
                    cid, cleaned, name.substringBeforeLast('.') + ".mp4", "video/mp4",
                    kind = "video", preview = preview,
                    // View-once stays with pictures: the once-viewer shows pictures only.
                    secret = secret, caption = caption,
                    album = album, defer = defer
                )
            }
            !asFile && mime.startsWith("audio/") -> {
                val cleaned = clean(bytes, "m4a")
                    ?: throw LiChatException("Aufnahme lässt sich nicht ohne Metadaten verschicken")
                account.sendAttachment(
                    cid, cleaned, name.substringBeforeLast('.') + ".m4a", "audio/mp4",
                    kind = "sprache", wave = wave, seconds = seconds,
                    secret = secret, caption = caption,
                    album = album, defer = defer
                )
            }
            // SVG is excluded here, so it falls through to the last branch and is sent unchanged.
            asFile && mime.startsWith("image/") && mime != "image/gif" && mime != "image/svg+xml" -> {
                val photo = Pictures.withoutMetadata(bytes)
                account.sendAttachment(
                    cid, photo, name.substringBeforeLast('.') + ".jpg", "image/jpeg",
                    kind = "bild", preview = Pictures.photo(photo).second,
                    caption = caption, album = album, defer = defer
                )
            }
            // Auch als Datei gehen Videos und Aufnahmen nur ohne Metadaten raus.
            asFile && mime.startsWith("video/") -> {
                val cleaned = clean(bytes, "mp4")
                    ?: throw LiChatException("Video lässt sich nicht ohne Ortsangaben verschicken")
                account.sendAttachment(cid, cleaned, name.substringBeforeLast('.') + ".mp4", "video/mp4", kind = "datei", caption = caption)
            }
            asFile && mime.startsWith("audio/") -> {
                val cleaned = clean(bytes, "m4a")
                    ?: throw LiChatException("Aufnahme lässt sich nicht ohne Metadaten verschicken")
                account.sendAttachment(cid, cleaned, name.substringBeforeLast('.') + ".m4a", "audio/mp4", kind = "datei", caption = caption)
            }
            else -> account.sendAttachment(cid, bytes, name, mime, kind = "datei", caption = caption)
        }
    }

    /**
     * Schreibt Eingang rein, lässt die Medienbibliothek Ausgang aufbauen und
     * entfernt dessen Metadaten. Gibt null zurück, wenn das nicht gelingt.
     */
    fun clean(bytes: ByteArray, suffix: String): ByteArray? {
        val input = File(context.cacheDir, "bereinigen-ein.$suffix").also { it.writeBytes(bytes) }
        val output = File(context.cacheDir, "bereinigen-aus.$suffix")
        var extractor: MediaExtractor? = null
        var muxer: MediaMuxer? = null
        return try {
            extractor = MediaExtractor().apply { setDataSource(input.absolutePath) }
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            val tracks = mutableMapOf<Int, Int>()
            // The sample buffer is at least 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE of
            // any kept track, so readSampleData has room for every sample.
            var buffer = 1 shl 20
            for (source in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(source)
                val type = format.getString(MediaFormat.KEY_MIME) ?: continue
                // Only audio and video tracks are copied. Any other track is left out of the
                // rebuilt file.
                if (!type.startsWith("video/") && !type.startsWith("audio/")) continue
                // Die Drehung mitnehmen, sonst liegt das Video auf der Seite.
                if (type.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) {
                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    buffer = maxOf(buffer, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                }
                // Rotation and tracks must be set on the muxer before start().
                tracks[source] = muxer.addTrack(format)
            }
            // Returning null here makes send refuse the attachment instead of passing the original
            // bytes on.
            if (tracks.isEmpty()) return null
            muxer.start()
            val data = ByteBuffer.allocate(buffer)
            val info = MediaCodec.BufferInfo()
            // Tracks are copied one after another with only one track selected. seekTo(0) rewinds
            // the extractor so the next track starts from its beginning.
            for ((source, target) in tracks) {
                extractor.selectTrack(source)
                while (true) {
                    val size = extractor.readSampleData(data, 0)
                    if (size < 0) break
                    info.set(0, size, extractor.sampleTime, extractor.sampleFlags)
                    muxer.writeSampleData(target, data, info)
                    extractor.advance()
                }
                extractor.unselectTrack(source)
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
            }
            muxer.stop()
            // Metadaten aus dem neu aufgebauten Container entfernen.
            Mp4.withoutMetadata(output.readBytes())
        } catch (failure: Exception) {
            null
        } finally {
            // Released here on every path, the early return and a failure included.
            runCatching { muxer?.release() }
            extractor?.release()
            input.delete()
            output.delete()
        }
    }

    // ——— Aufnahme ——————————————————————————————————————————————————

    fun startRecording(): Boolean {
        var rec: MediaRecorder? = null
        return try {
            // From Android S on, the recorder is built with the context. Older versions only have
            // the constructor without arguments.
            rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                MediaRecorder(context) else MediaRecorder()
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioSamplingRate(44100)
            rec.setAudioEncodingBitRate(64000)
            rec.setOutputFile(recordFile.absolutePath)
            rec.prepare()
            rec.start()
            // recorder and started are only set once start() succeeded, so a failed attempt leaves
            // the previous state untouched.
            recorder = rec
            started = SystemClock.elapsedRealtime()
            true
        } catch (failure: Throwable) {
            rec?.release()
            false
        }
    }

    /**
     * Whole seconds, rounded down: 2.9 s reads as 2.
     */
    fun recordedSeconds(): Int = ((SystemClock.elapsedRealtime() - started) / 1000).toInt()

    /**
     * Merkt sich die aktuelle Lautstärke der laufenden Aufnahme. Erst am Ende
     * werden die Proben zu [WAVE_BARS] Balken, denn während der Aufnahme weiß man
     * die Länge noch nicht.
     */
    fun sampleLevel() {
        val rec = recorder ?: return
        runCatching { rec.maxAmplitude }.getOrNull()?.let { levels += it }
    }

    /**
     * Beendet die Aufnahme. Mit [send] kommt sie als [Triple] zurück –
     * Datei, Länge in Sekunden und die Balken der Wellenform. Ohne [send], nach
     * einem Fehler oder unter einer halben Sekunde wird alles weggeworfen.
     */
    fun stopRecording(send: Boolean): Triple<ByteArray, Double, List<Int>>? {
        // Clearing recorder first makes a second call return null and stops sampleLevel from
        // reading a released recorder.
        val rec = recorder ?: return null
        recorder = null
        val seconds = (SystemClock.elapsedRealtime() - started) / 1000.0
        // stop() throws when nothing usable was recorded. That counts as unclean, so the recording
        // is discarded.
        val clean = runCatching { rec.stop(); true }.getOrDefault(false)
        rec.release()
        val wave = Companion.wave(levels.toList())
        // The samples are cleared so the next recording builds its wave from its own samples only.
        levels.clear()
        val file = recordFile
        return try {
            // Example: a 0.4 s tap gives seconds = 0.4 and returns null, even with send set.
            if (send && clean && seconds >= 0.5) Triple(file.readBytes(), seconds, wave) else null
        } finally {
            file.delete()
        }
    }

    // ——— Wiedergabe ——————————————————————————————————————————————

    /** Dreht das Tempo weiter: eins, dann eins-fünf, dann zwei. Greift mitten im Hören. */
    fun cycleSpeed(): Float {
        speed = when (speed) {
            1f -> 1.5f
            1.5f -> 2f
            else -> 1f
        }
        player?.let {
            runCatching {
                // Only a playing player gets the new tempo here. A paused one receives it in
                // resume, after start().
                if (it.isPlaying) it.playbackParams = it.playbackParams.setSpeed(speed)
            }
        }
        return speed
    }

    /**
     * Spielt eine Sprachnachricht ab und ruft [done], wenn sie zu Ende ist. Das
     * Tempo wird erst nach dem Start gesetzt.
     */
    fun play(bytes: ByteArray, done: () -> Unit) {
        // stopPlaying deletes the fixed playback file, so it has to run before the new bytes are
        // written to that file.
        stopPlaying()
        val dir = File(context.cacheDir, "geoeffnet").also { it.mkdirs() }
        // Fester Name: stopPlaying räumt die Datei wieder weg.
        val file = File(dir, "wiedergabe.m4a")
        file.writeBytes(bytes)
        val next = MediaPlayer()
        try {
            next.setDataSource(file.absolutePath)
            // stopPlaying runs before done, so the callback already sees no player.
            next.setOnCompletionListener {
                stopPlaying()
                done()
            }
            next.prepare()
            next.start()
        } catch (failure: Exception) {
            // Unplayable bytes: the player is released here, since it is never stored.
            next.release()
            throw failure
        }
        if (speed != 1f) {
            runCatching { next.playbackParams = next.playbackParams.setSpeed(speed) }
        }
        player = next
    }

    fun pause() = runCatching { player?.pause() }

    fun resume() = runCatching {
        player?.let {
            it.start()
            if (speed != 1f) it.playbackParams = it.playbackParams.setSpeed(speed)
        }
    }

    fun isPlaying(): Boolean = runCatching { player?.isPlaying == true }.getOrDefault(false)


    fun progress(): Pair<Int, Int>? = runCatching {
        // Position and duration in milliseconds. null when nothing is playing or the player
        // throws.
        player?.let { it.currentPosition to it.duration }
    }.getOrNull()

    /** Springt an eine Stelle – 0 ist der Anfang, 1 das Ende. */
    fun seek(fraction: Float) = runCatching {
        // Example: with 60000 ms duration, 0.25 seeks to 15000 ms. Values outside 0–1 are clamped.
        player?.let { it.seekTo((it.duration * fraction.coerceIn(0f, 1f)).toInt()) }
    }

    fun stopPlaying() {
        player?.let {
            runCatching { it.stop() }
            it.release()
        }
        player = null
        // Das Abgespielte wieder wegräumen, damit der Ordner nicht voller Halbgeöffnetes liegt.
        File(File(context.cacheDir, "geoeffnet"), "wiedergabe.m4a").delete()
    }

    /**
     * Legt einen Anhang im Cache ab und gibt ihn über einen FileProvider zum
     * Öffnen an eine andere App. Gibt einen verständlichen Fehler zurück, wenn
     * keine App da ist, die ihn öffnet, sonst null.
     */
    fun view(bytes: ByteArray, info: JSONObject): String? {
        val dir = File(context.cacheDir, "geoeffnet").also { it.mkdirs() }
        // Replacing '/' keeps the name from reaching into subfolders. A blank name falls back to
        // "anhang".
        val name = info.optString("name", "anhang").replace('/', '_').ifBlank { "anhang" }
        val file = File(dir, name)
        file.writeBytes(bytes)
        // The authority is the package name plus ".dateien". It has to match the FileProvider
        // entry for the cache folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.dateien", file)

        // The read grant lets the receiving app open the content URI. NEW_TASK is needed because
        // context need not be an Activity.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, info.optString("mime", "application/octet-stream"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            context.startActivity(Intent.createChooser(intent, info.optString("name")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            null
        } catch (failure: Throwable) {
            "Keine App zum Öffnen gefunden"
        }
    }

    companion object {
        /** So viele Säulen die Wellenform haben soll, egal wie lang die Aufnahme ist. */
        const val WAVE_BARS = 50

        /**
         * Macht aus den Lautstärke-Proben genau [WAVE_BARS] Balken und
         * skaliert sie auf 1–31. Teilt die Proben zeitlich auf und nimmt je Stück das
         * lauteste, sonst bekäme jeder Balken bloß den zufälligen Augenblick mit.
         */
        fun wave(raw: List<Int>): List<Int> {
            if (raw.isEmpty()) return emptyList()
            val buckets = List(WAVE_BARS) { i ->
                val lo = i * raw.size / WAVE_BARS
                // With fewer samples than bars, hi is at least lo + 1, so samples repeat. With 20
                // samples, bars 0 to 2 all show sample 0. With 100 samples, bar i covers samples
                // 2i and 2i+1.
                val hi = maxOf(lo + 1, (i + 1) * raw.size / WAVE_BARS)
                raw.subList(lo.coerceAtMost(raw.size - 1), hi.coerceAtMost(raw.size)).maxOrNull() ?: 0
            }
            // Keeping the peak at least 1 avoids dividing by zero when the whole recording was
            // silent; every bar then comes out as 1.
            val peak = buckets.maxOrNull()?.coerceAtLeast(1) ?: 1
            // The square root lifts quiet parts. The loudest bar becomes 31, a bar at a quarter of
            // the peak becomes 15, and silence is raised to 1.
            return buckets.map { (sqrt(it.toDouble() / peak) * 31).toInt().coerceIn(1, 31) }
        }
    }
}
