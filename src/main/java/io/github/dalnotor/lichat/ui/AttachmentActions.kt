package io.github.dalnotor.lichat.ui

import org.json.JSONObject

/**
 * Composer and attachment callbacks and state. Every member has a default, so callers pass only
 * what they use. plus, micStart and load default to null rather than a no-op. Staged items are
 * addressed by list index in unstage and openStaged.
 */
class AttachmentActions(
    val plus: (() -> Unit)? = null,
    val micStart: (() -> Unit)? = null, val micStop: (discard: Boolean) -> Unit = {},
    val open: (JSONObject) -> Unit = {},
    val recording: Int? = null,
    val micPreview: () -> Unit = {},
    val recorded: Pair<Double, Boolean>? = null,
    val previewToggle: () -> Unit = {},
    // id of the voice clip currently playing
    val playing: String? = null,
    val retry: (String) -> Unit = {},
    val typing: () -> Unit = {},
    // voice player: paused state and progress of the now-playing clip
    val paused: Boolean = false,
    val progress: () -> Pair<Int, Int>? = { null },
    val seek: (Float) -> Unit = {},
    val load: ((JSONObject) -> ByteArray)? = null,
    val openOnce: (String) -> Unit = {},
    // staged attachments: index-addressed remove/open + shared send
    val staged: List<Staged> = emptyList(),
    val unstage: (Int) -> Unit = {},
    val openStaged: (Int) -> Unit = {},
    val sendStaged: (String) -> Unit = {},
    // voice playback speed and the action that cycles it
    val speed: Float = 1f,
    val cycleSpeed: () -> Unit = {},
    // returns (status, tick) for a message, null when none
    val tick: (JSONObject) -> Pair<String, Long>? = { null },
    // upload progress for a message id (null when none), and its cancel action
    val uploading: (String) -> Float? = { null },
    val cancelUpload: (String) -> Unit = {}
)
