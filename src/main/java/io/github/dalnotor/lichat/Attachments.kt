/*
 * Builds the AttachmentActions for the chat screen: voice recording with a clip that can be heard
 * before sending, voice playback with pause, resume, seek and speed, opening pictures, files and
 * view-once pictures, and sending staged items, with plain pictures grouped into albums. Its state
 * sits in remembered Compose states, and each recomposition rebuilds the lambdas over the account
 * and chat id read at that moment. Blocking account calls go through waitWork, work or uploadWork,
 * whose callbacks run on the main thread and write the error text, or null, into problemState.
 * Sends and retries end in done, which also calls Hub.changed.
 */
package io.github.dalnotor.lichat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.ui.AttachmentActions
import io.github.dalnotor.lichat.ui.Staged
import kotlinx.coroutines.delay
import io.github.dalnotor.lichat.core.ALBUM_MAX
import java.util.UUID
import org.json.JSONObject

/**
 * Die Aktionen rund um Anhänge und Sprachnachrichten für das offene Gespräch, gebaut auf [Media] und dem Konto.
 */
@Composable
internal fun attachmentActions(
    context: Context,
    media: Media,
    accountState: MutableState<Account?>,
    pageState: MutableState<Page>,
    sheetState: MutableState<Boolean>,
    photoState: MutableState<ByteArray?>,
    stagedOpenState: MutableState<Int?>,
    staged: SnapshotStateList<Staged>,
    oncePhotoState: MutableState<Triple<String, String, ByteArray>?>,
    onceSecretState: MutableState<Boolean>,
    problemState: MutableState<String?>,
): AttachmentActions {
    // Elapsed seconds of the running recording, or null when none runs; it starts at 0 and the
    // sampling effect below keeps it current.
    val recording = remember { mutableStateOf<Int?>(null) }
    // A recording stopped for listening before it is sent: bytes, seconds and wave.
    val clip = remember { mutableStateOf<Triple<ByteArray, Double, List<Int>>?>(null) }
    // True while the stopped clip plays; the end-of-playback callback passed to media.play sets it
    // back to false.
    val clipPlaying = remember { mutableStateOf(false) }
    // Id of the voice attachment being played, or null; paused tells whether that one is paused.
    val playing = remember { mutableStateOf<String?>(null) }
    val paused = remember { mutableStateOf(false) }
    // Starts from the player's current speed and afterwards only changes through cycleSpeed.
    val speed = remember { mutableStateOf(media.speed) }
    // The lambdas below capture these two values, so they act on the account and chat of the
    // latest composition; cid is null unless the page is Page.Chat.
    val acc = accountState.value
    val cid = (pageState.value as? Page.Chat)?.cid

    // Any voice message playing is stopped and its marker cleared before recording; if
    // media.startRecording returns false, the problem text is shown and recording stays null.
    fun startRecording() {
        media.stopPlaying()
        playing.value = null
        if (media.startRecording()) recording.value = 0 else problemState.value = "Aufnahme nicht möglich"
    }
    // Recording starts only when the permission is granted; a refusal does nothing.
    val mic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> if (ok) startRecording() }
    // While recording, the level is sampled for the wave and the seconds are shown.
    LaunchedEffect(recording.value != null) {
        // The effect's key flips to false when recording becomes null, which cancels this loop as
        // well as ending it.
        while (recording.value != null) {
            media.sampleLevel()
            recording.value = media.recordedSeconds()
            // Ten samples per second feed both the wave and the seconds counter.
            delay(100)
        }
    }
    // A null error clears any earlier problem text.
    fun done(error: String?) {
        problemState.value = error
        Hub.changed()
    }
    // A message without an "anhang" object is ignored; on success onceSecretState is set before
    // the sender, message id and bytes are handed to the once-viewer.
    fun openOnce(m: JSONObject) {
        val attachment = m.optJSONObject("anhang") ?: return
        if (acc == null) return
        waitWork({ acc.openAttachment(attachment) }) { bytes, error ->
            problemState.value = error
            if (bytes != null) {
                onceSecretState.value = attachment.optBoolean("geheim")
                oncePhotoState.value = Triple(m.optString("from"), m.optString("mid"), bytes)
            }
            Hub.changed()
        }
    }
    // Chooses by the attachment info: "einmal" goes through its message to the once-viewer, a
    // hidden picture does nothing, "sprache" toggles playback, and everything else is downloaded
    // and shown.
    fun open(info: JSONObject) {
        if (acc == null) return
        val id = info.optString("id")
        if (info.optBoolean("einmal")) {
            // A view-once picture is reported per message, so its message is looked up by the attachment's id;
            // the chat's details page lists it too, and it goes to the once-viewer from there as well.
            val chat = cid ?: (pageState.value as? Page.Info)?.cid ?: return
            // Only fetching the array happens under acc.lock; a missing array counts as length 0,
            // so m ends up null and nothing opens.
            val messages = synchronized(acc.lock) { acc.chat(chat).optJSONArray("messages") }
            val m = (0 until (messages?.length() ?: 0)).map { messages!!.getJSONObject(it) }
                .lastOrNull { it.optJSONObject("anhang")?.optString("id") == id }
            if (m != null) openOnce(m)
            return
        }
        // A hidden picture is seen only while its bubble reveals it, never in a viewer without that limit.
        if (info.optBoolean("geheim") && info.optString("art") == "bild") return
        if (info.optString("art") == "sprache") {
            // Tapping voice message A plays it, tapping A again pauses, a third tap resumes;
            // tapping B while A plays downloads and starts B.
            when {
                playing.value == id && paused.value -> { media.resume(); paused.value = false }
                playing.value == id -> { media.pause(); paused.value = true }
                else -> waitWork({ acc.openAttachment(info) }) { bytes, error ->
                    problemState.value = error
                    // If media.play throws, the problem text becomes "Wiedergabe nicht möglich"
                    // and playing keeps its previous value.
                    if (bytes != null) runCatching {
                        // Playback ending on its own clears both the playing id and the pause
                        // flag.
                        media.play(bytes) { playing.value = null; paused.value = false }
                        playing.value = id
                        paused.value = false
                    }.onFailure { problemState.value = "Wiedergabe nicht möglich" }
                }
            }
            return
        }
        // Pictures go to the photo viewer through photoState; other kinds go to media.view, whose
        // non-null return is shown as the problem.
        waitWork({ acc.openAttachment(info) }) { bytes, error ->
            problemState.value = error
            if (bytes != null) {
                if (info.optString("art") == "bild") photoState.value = bytes
                else media.view(bytes, info)?.let { problemState.value = it }
            }
        }
    }
    // Needs both an account and an open chat; the clip is sent as "audio/mp4" with asFile false,
    // along with its wave and seconds.
    fun sendVoice(recorded: Triple<ByteArray, Double, List<Int>>) {
        if (acc == null || cid == null) return
        uploadWork({ media.send(acc, cid, recorded.first, "Sprachnachricht.m4a", "audio/mp4", false, wave = recorded.third, seconds = recorded.second) }) { _, e -> done(e) }
    }

    // micStop prefers a clip already stopped for preview over stopping the recorder, stops the
    // clip's playback, resets all recording state, and sends only when discard is false and
    // something was recorded.
    return AttachmentActions(
        plus = { sheetState.value = true },
        micStart = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                // With the permission already held, recording starts at once; otherwise the
                // launcher above asks and starts it on success.
                startRecording()
            } else {
                mic.launch(Manifest.permission.RECORD_AUDIO)
            }
        },
        micStop = { discard ->
            val recorded = clip.value ?: media.stopRecording(!discard)
            if (clipPlaying.value) media.stopPlaying()
            clip.value = null
            clipPlaying.value = false
            recording.value = null
            if (!discard && recorded != null) sendVoice(recorded)
        },
        open = { open(it) },
        recording = recording.value,
        micPreview = {
            clip.value = media.stopRecording(true)
            recording.value = null
        },
        recorded = clip.value?.let { it.second to clipPlaying.value },
        previewToggle = {
            val recorded = clip.value
            if (clipPlaying.value) {
                // Stopping a playing clip keeps the clip itself, so it can still be sent or played
                // again.
                media.stopPlaying()
                clipPlaying.value = false
            } else if (recorded != null) {
                // clipPlaying turns true only if play did not throw.
                runCatching { media.play(recorded.first) { clipPlaying.value = false } }
                    .onSuccess { clipPlaying.value = true }
            }
        },
        playing = playing.value,
        retry = { mid -> if (acc != null) work({ acc.retry(mid) }) { _, e -> done(e) } },
        typing = { if (acc != null && cid != null) work({ acc.typing(cid) }) { _, _ -> } },
        paused = paused.value,
        progress = { media.progress() },
        seek = { media.seek(it) },
        load = acc?.let { account -> { info: JSONObject -> account.openAttachment(info) } },
        openOnce = { mid ->
            if (acc != null && cid != null) acc.findMessage(cid, mid)?.let { openOnce(it) }
        },
        staged = staged,
        unstage = { i -> if (i in staged.indices) staged.removeAt(i) },
        openStaged = { i -> stagedOpenState.value = i },
        sendStaged = { caption ->
            val items = staged.toList()
            if (acc != null && cid != null && items.isNotEmpty()) {
                // The list is copied into items first and then emptied at once, so the staging
                // area clears before the upload finishes.
                staged.clear()
                uploadWork({
                    // Pictures sent together form albums of at most ALBUM_MAX; each holds back until its last one.
                    // View-once and hidden pictures go alone, so that no album draws them uncovered.
                    val pictures = items.filter { !it.asFile && !it.once && !it.secret && it.mime.startsWith("image/") }
                    // Only plain pictures that are not files, view-once or hidden count; fewer
                    // than two gives no albums, and every chunk gets its own random id, a
                    // one-picture leftover chunk included.
                    val albums = if (pictures.size < 2) emptyMap() else pictures.chunked(ALBUM_MAX).flatMap { run ->
                        val album = JSONObject().put("id", UUID.randomUUID().toString())
                        // The flag is true for all but the chunk's last picture; for three
                        // pictures it gives true, true, false.
                        run.mapIndexed { i, item -> item to (album to (i < run.lastIndex)) }
                    }.toMap()
                    // The caption rides only on the item at index 0, and items without bytes are
                    // skipped.
                    items.forEachIndexed { i, item ->
                        val bytes = item.bytes ?: return@forEachIndexed
                        // Items outside any album are sent with a null album and false.
                        val album = albums[item]
                        media.send(acc, cid, bytes, item.name, item.mime, item.asFile, item.once, item.secret, if (i == 0) caption else "",
                            album?.first, album?.second ?: false)
                    }
                }) { _, e -> done(e) }
            }
        },
        speed = speed.value,
        cycleSpeed = { speed.value = media.cycleSpeed() },
        tick = { m -> if (acc != null && cid != null) acc.tick(cid, m) else null },
        uploading = { mid -> acc?.uploading(mid) },
        cancelUpload = { mid -> acc?.cancelUpload(mid) },
    )
}
