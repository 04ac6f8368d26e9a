/*
 * Roots the Compose UI: LiChatApp creates every remembered state and activity-result launcher,
 * restores each chat's staged draft photos, rereads outside settings on resume, and hands it all
 * to LiChatAppContent under the palette. Launcher results flow back into the shared states: camera
 * permission branches on cameraForPhotoState into a photo or the QR scanner, picked media and
 * files become Staged items, and a picked picture goes to the account as directed by
 * groupPictureFor and contactPictureFor. Navigation picks a slide or fade from the pages' depths,
 * and openChatEffect keeps Hub.openChat set while a chat is shown.
 */
package io.github.dalnotor.lichat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.KeyVault
import io.github.dalnotor.lichat.ui.AttachmentActions
import io.github.dalnotor.lichat.ui.LocalPalette
import io.github.dalnotor.lichat.ui.Palette
import io.github.dalnotor.lichat.ui.Staged
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext

/**
 * Wurzel der Oberfläche: legt alle Zustände, Starter und Werte an, die [LiChatAppContent] braucht,
 * und öffnet das Gespräch, das [opened] nennt.
 */
@Composable
fun LiChatApp(opened: MutableState<String?>) {
    val context = LocalContext.current
    val vault: KeyVault = KeyVault.Keystore
    val dark = isSystemInDarkTheme()
    // The palette is rebuilt only when the system's dark mode changes.
    val palette = remember(dark) { Palette(dark) }

    // Opened once per composition lifetime; a null result means there is no account yet.
    val accountState = remember { mutableStateOf(Hub.open(context, vault)) }
    val busyState = remember { mutableStateOf(false) }
    val problemState = remember { mutableStateOf<String?>(null) }
    val linkCodeState = remember { mutableStateOf<String?>(null) }
    val nameSuggestionsState = remember { mutableStateOf<List<String>>(emptyList()) }
    val scannedInviteState = remember { mutableStateOf<Pair<String, String>?>(null) }
    val explainingState = remember { mutableStateOf(false) }
    val scanForState = remember { mutableStateOf("") }
    val cameraForPhotoState = remember { mutableStateOf(false) }
    val scanningState = remember { mutableStateOf(false) }
    val pageState = remember { mutableStateOf<Page>(Page.List) }
    val sheetState = remember { mutableStateOf(false) }
    val seen = remember { mutableStateMapOf<String, Int>() }
    // Reading this value recomposes the UI whenever Hub.changes emits, which is how Hub.changed
    // calls elsewhere refresh the screens.
    val versionState = Hub.changes.collectAsState()
    val serverProblemState = Hub.problem.collectAsState()
    val unrestrictedState = remember { mutableStateOf(Settings.unrestricted(context)) }
    val notifyingState = remember { mutableStateOf(Settings.notifying(context)) }
    val myCodeState = remember { mutableStateOf<Pair<String?, String?>?>(null) }
    val invitingState = remember { mutableStateOf<Pair<String, String?>?>(null) }
    val invitingOpenState = remember { mutableStateOf(false) }
    val groupPictureForState = remember { mutableStateOf<String?>(null) }
    val contactPictureForState = remember { mutableStateOf<String?>(null) }
    val previewState = remember { mutableStateOf(Settings.preview(context)) }
    val lockOnState = remember { mutableStateOf(Settings.lock(context)) }
    val lockAfterState = remember { mutableStateOf(Settings.lockAfter(context)) }
    // Without an account both settings default to true until the effect below copies the account's
    // own values.
    val receiptsState = remember { mutableStateOf(accountState.value?.readReceipts ?: true) }
    val typingOnState = remember { mutableStateOf(accountState.value?.typingIndicator ?: true) }
    val devicesState = remember { mutableStateOf<List<Account.OwnDevice>>(emptyList()) }
    val linkingState = remember { mutableStateOf<String?>(null) }
    val photoState = remember { mutableStateOf<ByteArray?>(null) }
    val stagedOpenState = remember { mutableStateOf<Int?>(null) }
    val staged = remember { mutableStateListOf<Staged>() }
    val markingUpState = remember { mutableStateOf(false) }
    val oncePhotoState = remember { mutableStateOf<Triple<String, String, ByteArray>?>(null) }
    val onceSecretState = remember { mutableStateOf(false) }
    // One fixed cache path, cache/kamera/foto.jpg, so each new shot overwrites the previous one.
    val shotFile = remember { File(File(context.cacheDir, "kamera"), "foto.jpg") }

    // A cancelled shot or a missing file stages nothing; otherwise the bytes are read on the
    // worker thread and staged with the file's Uri.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken && shotFile.exists()) {
            work({ shotFile.readBytes() }) { bytes, error ->
                problemState.value = error
                if (bytes != null) staged.add(Staged(Uri.fromFile(shotFile), bytes))
            }
        }
    }
    // The camera permission serves both the photo for a chat and the QR scanner; cameraForPhoto says which asked.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // cameraForPhotoState is set by startCamera and startScan just before they ask, so the
            // grant continues whichever flow requested it.
            if (cameraForPhotoState.value) takeShot(context, shotFile, takePhoto, problemState) else scanningState.value = true
        }
    }
    // All chosen items are read in one background job; if any read throws, nothing from the batch
    // is added and the error is shown, while an empty choice adds nothing.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        work({ uris.map { readStaged(context, it, false) } }) { items, error ->
            problemState.value = error
            if (items != null) staged.addAll(items)
        }
    }
    // A cancelled document picker returns null and nothing happens.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            work({ readStaged(context, uri, true) }) { item, error ->
                problemState.value = error
                if (item != null) staged.add(item)
            }
        }
    }
    // The result itself is ignored; the exemption is read again from Settings.
    val battery = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        unrestrictedState.value = Settings.unrestricted(context)
    }
    // After the notification question comes the battery exemption.
    val notifications = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notifyingState.value = Settings.notifying(context)
        // The battery question follows only if the app is not already exempt, whatever answer was
        // given to notifications.
        if (!Settings.unrestricted(context)) askBattery(battery, context)
    }
    // Own picture, a group's or a contact's, as groupPictureFor and contactPictureFor say.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        val group = groupPictureForState.value
        // Both targets are read and cleared before any work, so the next pick without a target
        // sets the user's own picture.
        val person = contactPictureForState.value
        groupPictureForState.value = null
        contactPictureForState.value = null
        val acc = accountState.value
        if (uri != null && acc != null) {
            work({
                // A null stream from the resolver becomes a LiChatException, which dispatch turns
                // into its own message text.
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw io.github.dalnotor.lichat.core.LiChatException("Bild nicht lesbar")
                // The account's setters square and shrink the picture themselves (Pictures.prepare).
                when {
                    // A contact target takes precedence over a group target.
                    person != null -> acc.setContactPicture(person, bytes)
                    group != null -> acc.setGroupPicture(group, bytes)
                    else -> acc.setPicture(bytes)
                }
            }) { _, error -> problemState.value = error; Hub.changed() }
        }
    }
    // One Media instance for the whole composition, so recording and playback state survive
    // recomposition.
    val media = remember { Media(context) }
    // Rebuilt on every composition, so the actions always see the current account and page.
    val actions = attachmentActions(context, media, accountState, pageState, sheetState, photoState, stagedOpenState,
        staged, oncePhotoState, onceSecretState, problemState)

    // An account made on the setup screen brings its own settings.
    LaunchedEffect(accountState.value) {
        // Only a non-null account overwrites the toggles; losing the account keeps their last
        // values.
        accountState.value?.let {
            receiptsState.value = it.readReceipts
            typingOnState.value = it.typingIndicator
        }
    }
    // A chat named by a notification opens as soon as there is an account to show it.
    LaunchedEffect(opened.value, accountState.value) {
        val cid = opened.value
        // Waits until an account exists; clearing opened afterwards keeps the same chat from being
        // forced open again on the next change.
        if (cid != null && accountState.value != null) {
            pageState.value = Page.Chat(cid)
            opened.value = null
        }
    }
    // Draft photos: loaded when a chat opens, saved by StagedCollector while it stays open.
    val stagedLoaded = remember { mutableStateOf<List<Staged>>(emptyList()) }
    // Each emission pairs the shown chat id with the staged list: while the chat stays the same,
    // changes go to the collector; when it changes, that chat's drafts are loaded and replace the
    // staged list.
    LaunchedEffect(Unit) {
        val collector = StagedCollector(accountState, stagedLoaded, this)
        var shown: String? = null
        snapshotFlow { (pageState.value as? Page.Chat)?.cid to staged.toList() }.collect { value ->
            val cid = value.first
            // Example: opening chat A first emits (A, old list), which loads A's drafts; replacing
            // staged then emits (A, drafts), which now goes to the collector.
            if (cid == shown) {
                collector.emit(value)
                return@collect
            }
            shown = cid
            val acc = accountState.value
            // Drafts load on the IO dispatcher; any failure, no chat or no account gives an empty
            // list.
            val drafts = if (cid == null || acc == null) emptyList() else withContext(Dispatchers.IO) {
                runCatching { loadDrafts(acc, cid) }.getOrDefault(emptyList())
            }
            // Drafts carry no source Uri, so Uri.EMPTY stands in its place.
            val items = drafts.map { Staged(Uri.EMPTY, it.bytes, it.once, it.secret, it.markedUp, it.asFile, it.name, it.mime) }
            // stagedLoaded is set before staged is replaced.
            stagedLoaded.value = items
            staged.clear()
            staged.addAll(items)
        }
    }
    // What the user may change outside the app is read again whenever the app comes back.
    val lifecycleOwner = LocalLifecycleOwner.current
    // On every ON_RESUME the battery exemption, notification permission and lock setting are read
    // again.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                unrestrictedState.value = Settings.unrestricted(context)
                notifyingState.value = Settings.notifying(context)
                lockOnState.value = Settings.lock(context)
            }
        }
        val lifecycle = lifecycleOwner.lifecycle
        lifecycle.addObserver(observer)
        // Returned as the effect's disposal, which runs when lifecycleOwner changes or the effect
        // leaves composition.
        ObserverDisposable(lifecycle, observer)
    }

    // Every composable inside reads the palette through LocalPalette.
    CompositionLocalProvider(LocalPalette provides palette) {
        Box(Modifier.fillMaxSize().background(palette.background)) {
            LiChatAppContent(
                context, vault, camera, pickMedia, pickFile, shotFile, takePhoto, actions, notifications, battery,
                accountState, busyState, problemState, linkCodeState, nameSuggestionsState, scannedInviteState,
                explainingState, scanForState, cameraForPhotoState, scanningState, pageState, AppLock.locked, sheetState,
                seen, picker, versionState, serverProblemState, unrestrictedState, notifyingState, myCodeState,
                invitingState, invitingOpenState, groupPictureForState, contactPictureForState, previewState, lockOnState,
                lockAfterState, receiptsState, typingOnState, devicesState, linkingState, photoState, stagedOpenState,
                staged, markingUpState, oncePhotoState, onceSecretState,
            )
        }
    }
}

/** Liest ein gewähltes Medium ein, um es vorzumerken. */
private fun readStaged(context: Context, uri: Uri, asFile: Boolean): Staged {
    // The MIME type falls back to "application/octet-stream" and the name to "Datei" when the
    // query returns no cursor or no row; a null stream throws LiChatException.
    val resolver = context.contentResolver
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    val name = resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: "Datei"
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw io.github.dalnotor.lichat.core.LiChatException("Datei nicht lesbar")
    return Staged(uri, bytes, asFile = asFile, name = name, mime = mime)
}

/** Zeigt die Seite [page] mit dem passenden Übergang; die Zurück-Taste führt eine Ebene nach oben. */
@Composable
internal fun Navigation(page: Page, onPage: (Page) -> Unit, content: ChatPageContent) {
    // Info leads up to its chat, List has nothing above it, and every other page leads to List.
    val up = when (page) {
        is Page.Info -> Page.Chat(page.cid)
        Page.List -> null
        else -> Page.List
    }
    // Disabled on List, so there the system back action is not intercepted.
    BackHandler(enabled = up != null) { up?.let(onPage) }
    // The transition is chosen from the page being left and the page being entered.
    AnimatedContent(page, Modifier.fillMaxSize(), transitionSpec = { transition(move(initialState, targetState)) },
        label = "Seite") { p -> content(p) }
}

/**
 * List is 0, Chat 1, Info 2, and New, Settings and any other page count as 1.
 */
private fun depth(p: Page) = when (p) {
    Page.List -> 0
    is Page.Chat -> 1
    is Page.Info -> 2
    else -> 1
}

/**
 * Examples: List to Chat and Chat to Info go Forward, Info to Chat goes Back, List to Settings
 * slides up, Settings to List slides down, and Settings to a chat fades.
 */
private fun move(from: Page, to: Page): Move = when {
    from == to -> Move.Fade
    to == Page.New || to == Page.Settings -> Move.SheetUp
    from == Page.New || from == Page.Settings -> if (to == Page.List) Move.SheetDown else Move.Fade
    depth(to) > depth(from) -> Move.Forward
    depth(to) < depth(from) -> Move.Back
    else -> Move.Fade
}

private fun transition(move: Move): ContentTransform = when (move) {
    Move.Forward -> slideInHorizontally { it } togetherWith slideOutHorizontally { -it / 3 }
    // The entering page is drawn beneath the leaving one, so the leaving page slides off on top of
    // it.
    Move.Back -> (slideInHorizontally { -it / 3 } togetherWith slideOutHorizontally { it }).apply { targetContentZIndex = -1f }
    Move.SheetUp -> slideInVertically { it } togetherWith fadeOut()
    // Same for the sheet: the page underneath appears while the sheet slides down over it.
    Move.SheetDown -> (fadeIn() togetherWith slideOutVertically { it }).apply { targetContentZIndex = -1f }
    Move.Fade -> fadeIn() togetherWith fadeOut()
}

/**
 * Forwards its arguments unchanged, in the same order, to the ChatPageContent constructor.
 */
internal fun liChatAppNavigationContent(
    acc: Account, seen: SnapshotStateMap<String, Int>, battery: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context, box: BoxScope, actions: AttachmentActions, camera: ManagedActivityResultLauncher<String, Boolean>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, version: State<Int>, serverProblem: State<String?>,
    unrestricted: MutableState<Boolean>, page: MutableState<Page>, problem: MutableState<String?>,
    notifying: MutableState<Boolean>, scanFor: MutableState<String>, cameraForPhoto: MutableState<Boolean>,
    scanning: MutableState<Boolean>, myCode: MutableState<Pair<String?, String?>?>,
    inviting: MutableState<Pair<String, String?>?>, invitingOpen: MutableState<Boolean>,
    groupPictureFor: MutableState<String?>, contactPictureFor: MutableState<String?>, preview: MutableState<Boolean>,
    lockOn: MutableState<Boolean>, lockAfter: MutableState<Int>, receipts: MutableState<Boolean>,
    typingOn: MutableState<Boolean>, devices: MutableState<List<Account.OwnDevice>>, linking: MutableState<String?>,
) = ChatPageContent(acc, seen, battery, context, box, actions, camera, picker, version, serverProblem, unrestricted,
    page, problem, notifying, scanFor, cameraForPhoto, scanning, myCode, inviting, invitingOpen, groupPictureFor,
    contactPictureFor, preview, lockOn, lockAfter, receipts, typingOn, devices, linking)

/** Entfernt die Benachrichtigung des geöffneten Gesprächs und meldet es dem Dienst als offen, solange es das ist. */
fun openChatEffect(context: Context, p: Page.Chat): suspend CoroutineScope.() -> Unit = {
    cancelNotification(context, p)
    Hub.openChat = p.cid
    try {
        // Suspends until the effect is cancelled, keeping Hub.openChat set for exactly that time.
        awaitCancellation()
    } finally {
        // Cleared only if it still names this chat, so a newer chat's effect that already set its
        // own id is not undone.
        if (Hub.openChat == p.cid) Hub.openChat = null
    }
}

/**
 * Wraps markChatRead as a suspend block that can be handed to LaunchedEffect.
 */
fun seenEffect(seen: SnapshotStateMap<String, Int>, p: Page.Chat, acc: Account): suspend CoroutineScope.() -> Unit =
    { markChatRead(seen, p, acc) }

/**
 * Wraps loadDevices as a suspend block that can be handed to LaunchedEffect.
 */
fun devicesEffect(acc: Account, devices: MutableState<List<Account.OwnDevice>>): suspend CoroutineScope.() -> Unit =
    { loadDevices(acc, devices) }

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** Bittet darum, LiChat von der Akku-Optimierung auszunehmen. */
fun askBattery(battery: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context) {
    // Any failure to launch the request is swallowed without a message.
    runCatching {
        battery.launch(Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.packageName)))
    }
}

/** Öffnet die Mitteilungs-Einstellungen dieser App. */
fun openNotificationSettings(context: Context) {
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from any Context, and a failure is swallowed.
        context.startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Öffnet den QR-Scanner für [what] („einladung“, „kontakt“, „koppeln“); fragt vorher nach der Kamera. */
fun startScan(context: Context, camera: ManagedActivityResultLauncher<String, Boolean>, scanFor: MutableState<String>,
    cameraForPhoto: MutableState<Boolean>, scanning: MutableState<Boolean>, what: String) {
    // Set first, so that the scanner knows its purpose whether it opens now or after the
    // permission dialog.
    scanFor.value = what
    if (granted(context, Manifest.permission.CAMERA)) {
        scanning.value = true
    } else {
        // Tells the camera permission callback to open the scanner rather than take a photo.
        cameraForPhoto.value = false
        camera.launch(Manifest.permission.CAMERA)
    }
}

/** Nimmt ein Foto für das offene Gespräch auf; fragt vorher nach der Kamera. */
fun startCamera(context: Context, camera: ManagedActivityResultLauncher<String, Boolean>, cameraForPhoto: MutableState<Boolean>,
    shotFile: File, takePhoto: ManagedActivityResultLauncher<Uri, Boolean>, problem: MutableState<String?>) {
    if (granted(context, Manifest.permission.CAMERA)) {
        takeShot(context, shotFile, takePhoto, problem)
    } else {
        // Tells the camera permission callback to take the photo rather than open the scanner.
        cameraForPhoto.value = true
        camera.launch(Manifest.permission.CAMERA)
    }
}

private fun takeShot(context: Context, shotFile: File, takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    problem: MutableState<String?>) {
    try {
        // The cache subfolder may not exist yet, so it is created before the Uri is built.
        shotFile.parentFile?.mkdirs()
        // The FileProvider authority is the package name plus ".dateien"; the camera app writes
        // the picture into shotFile through this Uri.
        takePhoto.launch(FileProvider.getUriForFile(context, context.packageName + ".dateien", shotFile))
    } catch (e: Exception) {
        // Any exception, whether from building the Uri or from launching, shows the same text
        // about a missing camera app.
        problem.value = "Keine Kamera-App gefunden"
    }
}
