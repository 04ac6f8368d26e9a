/*
 * Chooses the app's root screen from many hoisted states. Without an account it shows setup:
 * device linking by a polled code, registration, and invite scanning. When locked it shows only
 * the lock screen. Otherwise it shows the navigation, with overlays composed after it, each driven
 * by one nullable or boolean state. Most overlay callbacks reset their state before starting work.
 * Background jobs go through work or waitWork, whose callbacks put the error text into
 * problemState and often call Hub.changed. The QR scanner is shared, and scanForState picks the
 * message an unrecognised code gets.
 */
package io.github.dalnotor.lichat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.unit.dp

import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.KeyVault
import io.github.dalnotor.lichat.core.LiChatException
import io.github.dalnotor.lichat.ui.AttachmentActions
import io.github.dalnotor.lichat.ui.AttachmentSheet
import io.github.dalnotor.lichat.ui.ContactCodeSheet
import io.github.dalnotor.lichat.ui.Explain
import io.github.dalnotor.lichat.ui.InviteSheet
import io.github.dalnotor.lichat.ui.LockScreen
import io.github.dalnotor.lichat.ui.MarkupEditor
import io.github.dalnotor.lichat.ui.OnceViewer
import io.github.dalnotor.lichat.ui.PhotoSendSheet
import io.github.dalnotor.lichat.ui.PhotoViewer
import io.github.dalnotor.lichat.ui.QrScanner
import io.github.dalnotor.lichat.ui.SetupScreen
import io.github.dalnotor.lichat.ui.Staged

import java.io.File

/**
 * Inhalt von LiChatApp: ohne Konto die Einrichtung, gesperrt der Sperrbildschirm,
 * sonst die Navigation mit allen darüber liegenden Dialogen und Ansichten.
 */
@Composable
internal fun LiChatAppContent(
    context: Context,
    vault: KeyVault,
    camera: ManagedActivityResultLauncher<String, Boolean>,
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    shotFile: File,
    takePhoto: ManagedActivityResultLauncher<Uri, Boolean>,
    actions: AttachmentActions,
    notifications: ManagedActivityResultLauncher<String, Boolean>,
    battery: ManagedActivityResultLauncher<Intent, ActivityResult>,
    accountState: MutableState<Account?>,
    busyState: MutableState<Boolean>,
    problemState: MutableState<String?>,
    linkCodeState: MutableState<String?>,
    nameSuggestionsState: MutableState<List<String>>,
    scannedInviteState: MutableState<Pair<String, String>?>,
    explainingState: MutableState<Boolean>,
    scanForState: MutableState<String>,
    cameraForPhotoState: MutableState<Boolean>,
    scanningState: MutableState<Boolean>,
    pageState: MutableState<Page>,
    lockedState: MutableState<Boolean>,
    sheetState: MutableState<Boolean>,
    seen: SnapshotStateMap<String, Int>,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    versionState: State<Int>,
    serverProblemState: State<String?>,
    unrestrictedState: MutableState<Boolean>,
    notifyingState: MutableState<Boolean>,
    myCodeState: MutableState<Pair<String?, String?>?>,
    invitingState: MutableState<Pair<String, String?>?>,
    invitingOpenState: MutableState<Boolean>,
    groupPictureForState: MutableState<String?>,
    contactPictureForState: MutableState<String?>,
    previewState: MutableState<Boolean>,
    lockOnState: MutableState<Boolean>,
    lockAfterState: MutableState<Int>,
    receiptsState: MutableState<Boolean>,
    typingOnState: MutableState<Boolean>,
    devicesState: MutableState<List<Account.OwnDevice>>,
    linkingState: MutableState<String?>,
    photoState: MutableState<ByteArray?>,
    stagedOpenState: MutableState<Int?>,
    staged: SnapshotStateList<Staged>,
    markingUpState: MutableState<Boolean>,
    oncePhotoState: MutableState<Triple<String, String, ByteArray>?>,
    onceSecretState: MutableState<Boolean>,
) {
    // Every branch below depends on this value, and each early return keeps the later overlays out
    // of composition.
    val account = accountState.value
    if (account == null) {
        val busy = busyState.value
        val problem = problemState.value
        val linkCode = linkCodeState.value
        val nameSuggestions = nameSuggestionsState.value
        val scanned = scannedInviteState.value
        // Remembered per context and vault; the captured MutableState objects are the same
        // instances on every recomposition, so the lambda never sees stale state. Account.linkOpen
        // returns a pair whose second part is the code shown to the user, and both parts are
        // needed to poll and finish.
        val onLinkDevice: (String) -> Unit = remember(context, vault) {
            { server: String ->
                problemState.value = null
                work({
                    Account.linkOpen(server)
                }, { pair, error ->
                    problemState.value = error
                    if (pair != null) {
                        linkCodeState.value = pair.second
                        // Busy stays true for the whole poll and is cleared only by the poll's
                        // callback or by dismissLink.
                        busyState.value = true
                        waitWork({
                            // Fragt alle zwei Sekunden nach, höchstens zehn Minuten lang und nur solange dieser Code angezeigt wird.
                            val deadline = System.currentTimeMillis() + 600000
                            while (true) {
                                // An empty username means the other device has not confirmed yet,
                                // so the loop waits and asks again.
                                val username = Account.linkState(pair.first, pair.second).optString("username")
                                if (username.isNotEmpty()) {
                                    // The new account gets a fresh key from the vault for the app
                                    // folder, with "Android" as the device name.
                                    return@waitWork Account.linkFinish(Hub.folder(context), pair.first, pair.second, "Android", vault.create(Hub.folder(context)))
                                }
                                // Comparing against the current code ends old polls. If the user
                                // requests a second code, the first poll sees a different value
                                // within two seconds and breaks.
                                if (System.currentTimeMillis() > deadline || linkCodeState.value != pair.second) break
                                Thread.sleep(2000L)
                            }
                            // Reached only after a break. For a dismissed or replaced code, the
                            // callback returns early, so this message is never shown for it.
                            throw LiChatException("Abgelaufen – noch einmal „Code anzeigen“")
                        }, { linked, failure ->
                            // A poll that ended because its code was dismissed or replaced leaves
                            // the screen to whatever came after it.
                            if (linked == null && linkCodeState.value != pair.second) return@waitWork
                            // Success clears the code and publishes the account to Hub and to
                            // accountState. The next recomposition then leaves the setup branch. A
                            // failing service start is swallowed by runCatching.
                            busyState.value = false
                            problemState.value = failure
                            if (linked != null) {
                                linkCodeState.value = null
                                Hub.account = linked
                                accountState.value = linked
                                runCatching { LiChatService.start(context) }
                                explainIfNew(context, explainingState)
                            }
                        })
                    }
                })
            }
        }
        // Clearing the code here also stops a running poll on its next check.
        val dismissLink: () -> Unit = remember {
            {
                linkCodeState.value = null
                busyState.value = false
                problemState.value = null
            }
        }
        // "einladung" tells startScan that the scan is for an invite.
        val startScan: () -> Unit = remember(context, camera) {
            {
                problemState.value = null
                startScan(context, camera, scanForState, cameraForPhotoState, scanningState, "einladung")
            }
        }
        // Old name suggestions are cleared first, so an earlier list never shows next to a new
        // error.
        val onRegister: (String, String, String, String, String) -> Unit = remember(context, vault) {
            { server: String, invite: String, username: String, firstName: String, lastName: String ->
                busyState.value = true
                problemState.value = null
                nameSuggestionsState.value = emptyList()
                work({
                    try {
                        // The chosen name is passed to register and, when either part is
                        // non-empty, also set through setName.
                        val created = Account.register(Hub.folder(context), server, invite, username, vault.create(Hub.folder(context)), firstName, lastName)
                        if (firstName.isNotEmpty() || lastName.isNotEmpty()) {
                            created.setName(firstName, lastName)
                        }
                        created
                    } catch (e: LiChatException) {
                        // A taken username comes back with alternatives. They go to
                        // nameSuggestionsState, and the message ends with "Frei wären:" so
                        // SetupScreen can list them after it. Other exceptions pass through
                        // unchanged.
                        if (e.suggestions.isNotEmpty()) {
                            nameSuggestionsState.value = e.suggestions
                            throw LiChatException("„$username“ ist schon vergeben. Frei wären:")
                        }
                        throw e
                    }
                }, { created, error ->
                    busyState.value = false
                    problemState.value = error
                    if (created != null) {
                        Hub.account = created
                        accountState.value = created
                        runCatching { LiChatService.start(context) }
                        explainIfNew(context, explainingState)
                        // When the account came from an invite, the inviter is added as a contact
                        // and a chat is opened. The error is ignored, and a null chat id leaves
                        // the page as it is.
                        val inviter = created.invitedBy
                        if (inviter != null) {
                            work({
                                created.addContact(inviter)
                                created.chatWith(inviter)
                            }, { cid, _ ->
                                Hub.changed()
                                if (cid != null) {
                                    pageState.value = Page.Chat(cid)
                                }
                            })
                        }
                    }
                })
            }
        }
        SetupScreen(busy, problem, linkCode, onLinkDevice, dismissLink, nameSuggestions, scanned, startScan, onRegister)
        // In setup, a scan result is read only as an invite. A cancelled scan (null) closes
        // silently, while any other code sets an error instead.
        if (scanningState.value) {
            val onResult: (String?) -> Unit = remember {
                { raw: String? ->
                    scanningState.value = false
                    val invite = if (raw != null) {
                        Account.parseInviteUri(raw)
                    } else {
                        null
                    }
                    if (invite != null) {
                        scannedInviteState.value = invite
                    } else if (raw != null) {
                        problemState.value = "Das ist keine LiChat-Einladung."
                    }
                }
            }
            QrScanner(onResult)
        }
        // Without an account, nothing of the main interface may compose.
        return
    }
    if (lockedState.value) {
        // Unlocking is delegated to MainActivity. If the context is not one, the tap does nothing.
        val onUnlock: () -> Unit = remember(context) {
            { (context as? MainActivity)?.unlock() }
        }
        LockScreen(onUnlock)
        return
    }
    // Keyed on Unit, so it runs once each time the unlocked main branch enters composition, for
    // example right after an unlock.
    LaunchedEffect(Unit) {
        explainIfNew(context, explainingState)
    }
    // Blurs the navigation behind the attachment sheet while the sheet is open.
    Box(Modifier.fillMaxSize().then(if (sheetState.value) Modifier.blur(16.dp) else Modifier)) {
        val page = pageState.value
        val onPage: (Page) -> Unit = remember {
            { next: Page -> pageState.value = next }
        }
        Navigation(page, onPage, liChatAppNavigationContent(account, seen, battery, context, this, actions, camera, picker, versionState, serverProblemState, unrestrictedState, pageState, problemState, notifyingState, scanForState, cameraForPhotoState, scanningState, myCodeState, invitingState, invitingOpenState, groupPictureForState, contactPictureForState, previewState, lockOnState, lockAfterState, receiptsState, typingOnState, devicesState, linkingState))
    }
    // Each action closes the sheet first and then starts its launcher, so the sheet is gone when
    // the picker or camera returns.
    if (sheetState.value) {
        val onPhoto: () -> Unit = remember(pickMedia) {
            {
                sheetState.value = false
                pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            }
        }
        val onFile: () -> Unit = remember(pickFile) {
            {
                sheetState.value = false
                pickFile.launch(arrayOf("*/*"))
            }
        }
        val onClose: () -> Unit = remember {
            { sheetState.value = false }
        }
        val onCamera: () -> Unit = remember(context, shotFile, takePhoto, camera) {
            {
                sheetState.value = false
                startCamera(context, camera, cameraForPhotoState, shotFile, takePhoto, problemState)
            }
        }
        val onVoice: () -> Unit = remember(actions) {
            {
                sheetState.value = false
                // micStart is optional; when it is null the sheet just closes.
                actions.micStart?.invoke()
            }
        }
        AttachmentSheet(onPhoto, onFile, onClose, onCamera, onVoice)
    }
    val viewing = photoState.value
    // Back and the close button both end the viewer by clearing photoState.
    if (viewing != null) {
        val onBack: () -> Unit = remember {
            { photoState.value = null }
        }
        BackHandler(onBack = onBack)
        val onClose: () -> Unit = remember {
            { photoState.value = null }
        }
        PhotoViewer(viewing, onClose)
    }
    val index = stagedOpenState.value
    if (index != null) {
        // getOrNull guards against an index that no longer fits the list, for example after an
        // entry was removed. The state is then reset to null.
        val item = staged.getOrNull(index)
        if (item == null) {
            stagedOpenState.value = null
        } else if (markingUpState.value && item.bytes != null) {
            val onBack: () -> Unit = remember {
                { markingUpState.value = false }
            }
            // Keyed on index and item, so the copy starts from the entry as currently shown and
            // does not overwrite newer fields with an old snapshot.
            val onMarked: (ByteArray) -> Unit = remember(index, item) {
                { marked: ByteArray ->
                    markingUpState.value = false
                    staged[index] = item.copy(bytes = marked, markedUp = true)
                }
            }
            MarkupEditor(item.bytes, onBack, onMarked)
        } else {
            val onCancel: () -> Unit = remember {
                { stagedOpenState.value = null }
            }
            val onMarkup: () -> Unit = remember {
                { markingUpState.value = true }
            }
            val defaultOnce = item.once
            val secret = item.secret
            // Sending here only stores the chosen once and hide flags on the staged entry and
            // closes the sheet. The entry stays in the list.
            val onSend: (Boolean, Boolean) -> Unit = remember(index, item) {
                { once: Boolean, hide: Boolean ->
                    staged[index] = item.copy(once = once, secret = hide)
                    stagedOpenState.value = null
                }
            }
            PhotoSendSheet(item.bytes, onCancel, onMarkup, defaultOnce, secret, "Fertig", onSend)
        }
    }
    val onceTarget = oncePhotoState.value
    if (onceTarget != null) {
        // The triple holds the peer, the message id and the image bytes.
        val (peer, messageId, bytes) = onceTarget
        val secret = onceSecretState.value
        // A detected screenshot is reported for this peer and message. Errors go to problemState,
        // and Hub.changed refreshes views either way.
        val onScreenshot: () -> Unit = remember(peer, messageId) {
            {
                val acc = accountState.value
                if (acc != null) {
                    work({
                        acc.reportScreenshot(peer, messageId)
                    }, { _, error ->
                        problemState.value = error
                        Hub.changed()
                    })
                }
            }
        }
        val onClose: () -> Unit = remember {
            { oncePhotoState.value = null }
        }
        OnceViewer(bytes, secret, onScreenshot, onClose)
    }
    // In the main interface one scanner serves contacts and device linking. The contact form is
    // checked first, so a code that parses as both is treated as a contact.
    if (scanningState.value) {
        val onResult: (String?) -> Unit = remember {
            { raw: String? ->
                scanningState.value = false
                val acc = accountState.value
                if (raw != null && acc != null && Account.parseContactUri(raw) != null) {
                    work({
                        // The contact is added from the scanned link and its chat opened. A
                        // non-null chat id switches to that chat.
                        acc.chatWith(acc.addContactLink(raw))
                    }, { cid, error ->
                        problemState.value = error
                        Hub.changed()
                        if (cid != null) {
                            pageState.value = Page.Chat(cid)
                        }
                    })
                } else if (raw != null && acc != null) {
                    if (Account.parseLinkUri(raw) == null) {
                        // A code that is neither kind gets a message chosen by scan purpose:
                        // "kontakt" gives the contact wording, anything else the linking wording.
                        problemState.value = if (scanForState.value == "kontakt") "Das ist kein LiChat-Kontakt." else "Das ist kein LiChat-Code zum Koppeln."
                    } else {
                        // The waiting text shows for the whole acceptLink call and is cleared in
                        // the callback whether it succeeds or fails. On success the refreshed
                        // device list replaces devicesState.
                        linkingState.value = "Warte auf das neue Gerät …"
                        waitWork({
                            acc.acceptLink(raw)
                            acc.myDevices()
                        }, { devices, error ->
                            linkingState.value = null
                            problemState.value = error
                            if (devices != null) {
                                devicesState.value = devices
                            }
                            Hub.changed()
                        })
                    }
                }
            }
        }
        QrScanner(onResult)
    }
    if (invitingOpenState.value) {
        val invite = invitingState.value
        // Builds a plain-text ACTION_SEND intent with the invite link, wrapped in a chooser so the
        // user picks the target app.
        val share: (String) -> Unit = remember(context) {
            { link: String ->
                context.startActivity(Intent.createChooser(Intent("android.intent.action.SEND").setType("text/plain").putExtra("android.intent.extra.TEXT", "Komm zu LiChat: " + link), "Einladung teilen"))
            }
        }
        // Closing clears both the open flag and the invite data, so the next opening starts
        // without the old invite.
        val dismiss: () -> Unit = remember {
            {
                invitingOpenState.value = false
                invitingState.value = null
            }
        }
        InviteSheet(invite, share, dismiss)
    }
    val code = myCodeState.value
    if (code != null) {
        // The pair holds the contact code and a PIN; either may be null.
        val (contactCode, pin) = code
        val username = accountState.value?.username ?: ""
        // Asks for a new PIN and keeps the same contact code. Keyed on contactCode, so the pair
        // written back always carries the code currently shown.
        val onNewNumber: () -> Unit = remember(contactCode) {
            {
                val acc = accountState.value
                if (acc != null) {
                    work({
                        acc.newPin()
                    }, { newPin, error ->
                        problemState.value = error
                        if (newPin != null) {
                            myCodeState.value = contactCode to newPin
                        }
                    })
                }
            }
        }
        val dismiss: () -> Unit = remember {
            { myCodeState.value = null }
        }
        ContactCodeSheet(contactCode, username, pin, onNewNumber, dismiss)
    }
    // Both buttons record through Settings.setExplained that the explanation was shown.
    if (explainingState.value) {
        val onAllow: () -> Unit = remember(context, notifications, battery) {
            {
                explainingState.value = false
                Settings.setExplained(context)
                // From API 33 onward, posting notifications needs a runtime permission, so it is
                // requested there. Older versions go straight to the battery request.
                if (Build.VERSION.SDK_INT >= 33) {
                    notifications.launch("android.permission.POST_NOTIFICATIONS")
                } else {
                    askBattery(battery, context)
                }
            }
        }
        val onDismiss: () -> Unit = remember(context) {
            {
                explainingState.value = false
                Settings.setExplained(context)
            }
        }
        Explain(onAllow, onDismiss)
    }
}
