/*
 * Renders the screen for the current Page and wires each screen's callbacks to account operations
 * and navigation. All shared UI state comes in from the caller as State or MutableState objects,
 * so writing to page, problem and the rest recomposes the caller. Callbacks run account calls
 * through work, waitWork or uploadWork, copy the error text into problem, and usually finish with
 * Hub.changed(). Most private helpers below cast the Page to Page.Chat or Page.Info to read the
 * chat id, so each must only be called from the branch that renders that page type. The shared
 * image picker is launched after groupPictureFor or contactPictureFor records the target.
 */
package io.github.dalnotor.lichat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.core.describe
import io.github.dalnotor.lichat.core.formatted
import io.github.dalnotor.lichat.ui.AttachmentActions
import io.github.dalnotor.lichat.ui.ChatList
import io.github.dalnotor.lichat.ui.ChatScreen
import io.github.dalnotor.lichat.ui.Details
import io.github.dalnotor.lichat.ui.GroupActions
import io.github.dalnotor.lichat.ui.MoreActions
import io.github.dalnotor.lichat.ui.NewMessage
import io.github.dalnotor.lichat.ui.SettingsScreen
import java.io.File
import org.json.JSONObject

/**
 * Keeps no state of its own: every value it changes belongs to a MutableState passed in, so it can
 * be rebuilt on each composition without losing anything.
 */
internal class ChatPageContent(
    private val acc: Account,
    private val seen: SnapshotStateMap<String, Int>,
    private val battery: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
    private val box: BoxScope,
    private val actions: AttachmentActions,
    private val camera: ManagedActivityResultLauncher<String, Boolean>,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val version: State<Int>,
    private val serverProblem: State<String?>,
    private val unrestricted: MutableState<Boolean>,
    private val page: MutableState<Page>,
    private val problem: MutableState<String?>,
    private val notifying: MutableState<Boolean>,
    private val scanFor: MutableState<String>,
    private val cameraForPhoto: MutableState<Boolean>,
    private val scanning: MutableState<Boolean>,
    private val myCode: MutableState<Pair<String?, String?>?>,
    private val inviting: MutableState<Pair<String, String?>?>,
    private val invitingOpen: MutableState<Boolean>,
    private val groupPictureFor: MutableState<String?>,
    private val contactPictureFor: MutableState<String?>,
    private val preview: MutableState<Boolean>,
    private val lockOn: MutableState<Boolean>,
    private val lockAfter: MutableState<Int>,
    private val receipts: MutableState<Boolean>,
    private val typingOn: MutableState<Boolean>,
    private val devices: MutableState<List<Account.OwnDevice>>,
    private val linking: MutableState<String?>,
) {
    // Exactly one branch renders per call, chosen by the page type; a Page value matching none of
    // the five branches renders nothing.
    @Composable
    operator fun invoke(p: Page) {
        // Show the screen for the current page.
        if (p == Page.List) {
            ChatList(
                account = acc,
                version = version.value,
                seen = seen,
                serverProblem = serverProblem.value,
                unrestricted = unrestricted.value,
                onOpen = { cid -> page.value = Page.Chat(cid) },
                onNew = { problem.value = null; page.value = Page.New },
                onSettings = { page.value = Page.Settings },
                onUnrestrict = { askBattery(battery, context) },
                notifyingOn = notifying.value,
                onNotifications = { openNotificationSettings(context) },
                onChatAction = { cid, action ->
                    work({
                        // Each action key maps to one Account call and unknown keys do nothing,
                        // but the callback still runs, so problem is set from e and Hub.changed()
                        // fires either way.
                        when (action) {
                            "stumm" -> acc.mute(cid, true)
                            "laut" -> acc.mute(cid, false)
                            "ungelesen" -> acc.markUnread(cid)
                            "gelesen" -> acc.markRead(cid)
                            "anheften" -> acc.pin(cid, true)
                            "loesen" -> acc.pin(cid, false)
                            "loeschen" -> acc.deleteChat(cid)
                            "wiederherstellen" -> acc.restore(cid)
                            "endgueltig" -> acc.purge(cid)
                            else -> {}
                        }
                    }) { _, e -> problem.value = e; Hub.changed() }
                },
            )
        } else if (p is Page.Chat) {
            // Keyed on p.cid, so the effect restarts only when a different chat is opened, not on
            // every recomposition.
            LaunchedEffect(p.cid, openChatEffect(context, p))
            // Also keyed on version.value, so the seen effect runs again for each new version
            // while the chat stays open.
            LaunchedEffect(version.value, p.cid, seenEffect(seen, p, acc))
            ChatScreen(
                account = acc,
                cid = p.cid,
                version = version.value,
                problem = problem.value,
                onBack = { page.value = Page.List },
                onInfo = { page.value = Page.Info(p.cid) },
                onReply = { text, quotedId ->
                    work({ sendWithQuote(acc, p, text, quotedId) }) { _, e -> problem.value = e; Hub.changed() }
                },
                actions = actions,
                onReact = { target, emoji ->
                    work({ reactTo(acc, p, target, emoji) }) { _, e -> problem.value = e; Hub.changed() }
                },
                onEdit = { target, text ->
                    work({ editMessage(acc, p, target, text) }) { _, e -> problem.value = e; Hub.changed() }
                },
                onUnsend = { target ->
                    work({ unsendMessage(acc, p, target) }) { _, e -> problem.value = e; Hub.changed() }
                },
                onDelete = { target ->
                    work({ deleteMessage(acc, p, target) }) { _, e -> problem.value = e; Hub.changed() }
                },
                onSend = { text, quotedId, silent, at, effect ->
                    work({ sendMessage(acc, p, text, quotedId, silent, at, effect) }) { _, e ->
                        problem.value = e; Hub.changed()
                    }
                },
                more = MoreActions(
                    { mid, to ->
                        // Messages with an attachment are forwarded as an upload.
                        val attachment = acc.findMessage(p.cid, mid)?.has("anhang") == true
                        // The forward block is built once so that the same call can go through
                        // either uploadWork or work.
                        val forward = { forwardTarget(acc, p, mid, to) }
                        val callback: (JSONObject?, String?) -> Unit = { _, e -> problem.value = e; Hub.changed() }
                        // A message counts as having an attachment only if it is found and has an
                        // "anhang" entry; a missing message gives false and is forwarded through
                        // plain work.
                        if (attachment) uploadWork(forward, callback)
                        else work(forward, callback)
                    },
                    { target ->
                        work({ pinInChat(acc, p, target) }) { _, e -> problem.value = e; Hub.changed() }
                    },
                    { target, starred ->
                        work({ starInChat(acc, p, target, starred) }) { _, e -> problem.value = e; Hub.changed() }
                    },
                    { m ->
                        // Set quote as draft; open the chat (with quote) on success.
                        work({ quoteReply(acc, m, p) }) { cid, e ->
                            problem.value = e; Hub.changed(); cid?.let { page.value = Page.Chat(it) }
                        }
                    },
                    { m ->
                        // Share the message, with its attachment if it has one.
                        waitWork({
                            // Returning null for a message without an attachment makes shareFile
                            // fall back to sharing only the text.
                            val attachment = m.optJSONObject("anhang")
                            if (attachment == null) null else {
                                val bytes = acc.openAttachment(attachment)
                                // The bytes go into a cache subdirectory, and mkdirs makes sure it
                                // exists before the write; an earlier file with the same name is
                                // overwritten.
                                val directory = File(context.cacheDir, "geoeffnet").apply { mkdirs() }
                                // Slashes become underscores so the name cannot point into another
                                // directory, e.g. "a/b.png" becomes "a_b.png"; a missing or blank
                                // name becomes "anhang".
                                val name =
                                    attachment.optString("name", "anhang").replace('/', '_').ifBlank { "anhang" }
                                val file = File(directory, name).apply { writeBytes(bytes) }
                                // FileProvider only returns a content Uri if the app declares a
                                // provider with this authority covering the cache path; the result
                                // pairs that Uri with the MIME type, defaulting to
                                // application/octet-stream.
                                FileProvider.getUriForFile(
                                    context,
                                    context.packageName + ".dateien",
                                    file,
                                ) to attachment.optString("mime", "application/octet-stream")
                            }
                        }) { resolved, e -> shareFile(m, box, problem, context, resolved, e) }
                    },
                ),
            )
        } else if (p == Page.New) {
            NewMessage(
                problem = problem.value,
                onBack = { page.value = Page.List },
                known = remember(version.value) { acc.knownPeople().map { it to acc.display(it) } },
                onScan = {
                    problem.value = null
                    startScan(context, camera, scanFor, cameraForPhoto, scanning, "kontakt")
                },
                onMyCode = {
                    myCode.value = null to null
                    work({ acc.contactLink() }) { link, e ->
                        problem.value = e
                        // Before the call, myCode is set to a pair of nulls while the request
                        // runs. On failure link is null and myCode becomes null.
                        myCode.value = link?.let { it to null }
                    }
                },
                onRedeemPin = { pin ->
                    problem.value = null
                    openWith(acc, problem, page) { acc.redeemPin(pin) }
                },
                onStart = { user -> openWith(acc, problem, page) { user } },
                onNewInvite = {
                    inviting.value = null; invitingOpen.value = true
                    work({ acc.newInvite() }) { invite, e ->
                        problem.value = e
                        // The invite dialog opens with a null invite while the request runs; a
                        // failed request closes the dialog again instead of leaving it empty.
                        if (invite != null) inviting.value = invite else invitingOpen.value = false
                    }
                },
                onStartWith = { sent, text ->
                    work({
                        // Starting the chat and sending the first text run in one block, so the
                        // callback gets a cid and navigates only if both calls succeed.
                        val cid = acc.start(sent)
                        acc.send(cid, text)
                        cid
                    }) { cid, e ->
                        problem.value = e; Hub.changed()
                        if (cid != null) page.value = Page.Chat(cid)
                    }
                },
            )
        } else if (p is Page.Info) {
            // Back from the details page returns to the chat it belongs to, not to the list.
            Details(
                account = acc,
                cid = p.cid,
                version = version.value,
                onBack = { page.value = Page.Chat(p.cid) },
                onRemove = { name -> groupWork(problem) { removeMember(acc, p, name) } },
                actions = GroupActions(
                    rename = { name -> groupWork(problem) { renameGroup(acc, p, name) } },
                    picture = { pickGroupPicture(p, picker, groupPictureFor) },
                    add = { names -> groupWork(problem) { addToGroup(acc, p, names) } },
                    mute = { on -> groupWork(problem) { muteGroup(acc, p, on) } },
                    leave = { leaveGroup(p, acc, problem, page) },
                    receipts = { wanted -> groupWork(problem) { setReceiptsFor(acc, p, wanted) } },
                    block = { person, blocked -> groupWork(problem) { acc.block(person, blocked) } },
                    contactPicture = { pickContactPicture(picker, contactPictureFor, it) },
                    resetContactPicture = { groupWork(problem) { acc.setContactPicture(it, null) } },
                    openAttachment = { actions.open(it) },
                    openLink = { openUrl(box, context, it) })
            )
        } else if (p == Page.Settings) {
            // Receipts and typing toggles update their state at once and ignore the account call's
            // error, while name changes report errors through problem.
            SettingsScreen(
                account = acc,
                version = version.value,
                preview = preview.value,
                unrestricted = unrestricted.value,
                onPreview = { setPreview(context, preview, it) },
                onPicture = {
                    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                onUnrestrict = { askBattery(battery, context) },
                onBack = { page.value = Page.List },
                notifyingOn = notifying.value,
                onNotifications = { openNotificationSettings(context) },
                receipts = receipts.value,
                onReceipts = { wanted -> receipts.value = wanted; work({ acc.setReadReceipts(wanted) }) { _, _ -> Hub.changed() } },
                onName = { first, last ->
                    work({ acc.setName(first, last) }) { _, e -> problem.value = e; Hub.changed() }
                },
                typing = typingOn.value,
                onTyping = { wanted -> typingOn.value = wanted; work({ acc.setTypingIndicator(wanted) }) { _, _ -> Hub.changed() } },
                devices = devices.value,
                linking = linking.value,
                onAccept = { code ->
                    linking.value = "Warte auf das neue Gerät …"
                    waitWork({ acc.acceptLink(code); acc.myDevices() }) { result, e ->
                        linking.value = null; problem.value = e
                        // A failed accept leaves the previous device list in place; linking is
                        // cleared either way, so the waiting text disappears.
                        if (result != null) devices.value = result
                        // Hub.changed() runs after linking and devices are updated, whether or not
                        // the accept succeeded.
                        Hub.changed()
                    }
                },
                onRemove = { id ->
                    work({ acc.removeMyDevice(id); acc.myDevices() }) { result, e ->
                        problem.value = e; if (result != null) devices.value = result
                    }
                },
                onScanLink = { startScan(context, camera, scanFor, cameraForPhoto, scanning, "koppeln") },
                lockOn = lockOn.value,
                lockAfter = lockAfter.value,
                securityReady = Settings.lockPossible(context),
                onLock = { wanted -> setLock(context, lockOn, wanted) },
                onLockAfter = { seconds -> setLockAfter(context, lockAfter, seconds) },
            )
            // Keyed on Unit, so the device list is loaded once each time the settings page enters
            // composition.
            LaunchedEffect(Unit, devicesEffect(acc, devices))
        }
    }
}

/**
 * The forwarded result is returned as a JSONObject, matching the callback type used for forwarding
 * in invoke.
 */
private fun forwardTarget(
    account: Account,
    page: Page,
    mid: String,
    to: String
) : JSONObject = account.forward((page as Page.Chat).cid, mid, to)

/**
 * Pins the message in the chat that is currently open.
 */
private fun pinInChat(
    account: Account,
    page: Page,
    mid: String
) {
    (page as Page.Chat).let { account.pinMessage(it.cid, mid) }
}

/**
 * on sets or clears the star for the message in the open chat.
 */
private fun starInChat(
    account: Account,
    page: Page,
    mid: String,
    on: Boolean
) {
    (page as Page.Chat).let { account.star(it.cid, mid, on) }
}

/**
 * The quote is stored as a draft in the direct chat with the sender, not in the chat it came from;
 * the returned cid lets the caller open that chat.
 */
private fun quoteReply(
    account: Account,
    m: JSONObject,
    page: Page
) : String {
    // Set the quote as the draft of the chat with the sender.
    val cid = account.chatWith(m.optString("from"))
    // The quoted text is cut to its first 120 characters, and "gruppe" holds the title of the chat
    // the message was quoted from.
    account.setDraftQuote(
        cid,
        JSONObject().put("from", m.optString("from"))
            .put("text", describe(m).take(120))
            .put("gruppe", account.title((page as Page.Chat).cid))
    )
    return cid
}

/**
 * Receives the result of the attachment block in invoke: resolved is null either when there is no
 * attachment or when the block failed, which e tells apart.
 */
private fun shareFile(
    m: JSONObject,
    box: BoxScope,
    problem: MutableState<String?>,
    context: Context,
    resolved: Pair<Uri, String>?,
    e: String?
) {
    problem.value = e
    val intent = Intent(Intent.ACTION_SEND)
    if (resolved != null) {
        // With a file, the message text is added as EXTRA_TEXT only when it is not blank, using
        // the first element of formatted's result; the read grant lets the chosen app open the
        // content Uri.
        intent
            .setType(resolved.second)
            .putExtra(Intent.EXTRA_STREAM, resolved.first)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .let { share ->
                m.optString("text").takeIf { it.isNotBlank() }?.let {
                    share.putExtra(
                        Intent.EXTRA_TEXT, formatted(it).first
                    )
                }
            }
    } else {
        // Without a file, the message text alone is shared as plain text, even if it is empty.
        intent.setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, formatted(m.optString("text")).first)
    }
    // The chooser opens only when there was no error; runCatching keeps a failed startActivity,
    // such as having no matching app, from crashing.
    if (e == null)
        runCatching { context.startActivity(Intent.createChooser(intent, null)) }
}

/**
 * The draft quote is read before sending and cleared only after send returns, so a failing send
 * keeps the quote for the next try.
 */
private fun sendWithQuote(
    account: Account,
    page: Page,
    text: String,
    quotedId: String?
) {
    // Attach a quote from the draft (if any) to the outgoing message.
    val p = page as Page.Chat
    val quote = account.draftQuote(p.cid)
    account.send(p.cid, text, quotedId, quote = quote)
    if (quote != null) account.setDraftQuote(p.cid, null)
}

/**
 * Passes every option from the compose bar to Account.send for the open chat and returns the sent
 * message object.
 */
private fun sendMessage(
    account: Account,
    page: Page,
    text: String,
    quotedId: String?,
    silent: Boolean,
    at: Long?,
    effect: String?
) : JSONObject = account.send((page as Page.Chat).cid, text, quotedId, silent, at, effect)

/**
 * Sends the emoji as a reaction to the message in the open chat.
 */
private fun reactTo(
    account: Account,
    page: Page,
    mid: String,
    emoji: String
) {
    (page as Page.Chat).let {
        account.react(it.cid, mid, emoji)
    }
}

/**
 * Replaces the text of the message in the open chat.
 */
private fun editMessage(
    account: Account,
    page: Page,
    mid: String,
    text: String
) {
    (page as Page.Chat).let {
        account.edit(it.cid, mid, text)
    }
}

/**
 * Calls Account.unsend for the message in the open chat.
 */
private fun unsendMessage(
    account: Account,
    page: Page,
    mid: String
) {
    (page as Page.Chat).let {
        account.unsend(it.cid, mid)
    }
}

/**
 * Calls Account.deleteMessage for the message in the open chat.
 */
private fun deleteMessage(
    account: Account,
    page: Page,
    mid: String
){
    (page as Page.Chat).let {
        account.deleteMessage(it.cid, mid)
    }
}

/**
 * Used by both the PIN and the direct-start actions on the new-message page; on success it opens
 * the resulting chat, and on failure it stays on the page with the error shown.
 */
private fun openWith(
    account: Account,
    problem: MutableState<String?>,
    page: MutableState<Page>,
    user: () -> String
) {
    // user runs inside the work block, so a failing redeemPin is reported the same way as a
    // failing chatWith.
    work({ account.chatWith(user()) }) { cid, e ->
        problem.value = e; Hub.changed(); if (cid != null) page.value = Page.Chat(cid)
    }
}

/**
 * The block's result is discarded, and only the error text reaches problem, followed by
 * Hub.changed().
 */
private fun groupWork(
    problem: MutableState<String?>,
    block: () -> Unit
) {
    work(block) { _, e -> problem.value = e; Hub.changed() }
}

/**
 * A single member name is wrapped in a one-element list because Account.remove takes a list.
 */
private fun removeMember(
    account: Account,
    p: Page,
    name: String
) = account.remove((p as Page.Info).cid, listOf(name))

private fun renameGroup(
    account: Account,
    p: Page,
    name: String
) = account.rename((p as Page.Info).cid, name)

/**
 * Sets the target group before launching the picker, so the group id is already in place when the
 * picked image comes back.
 */
private fun pickGroupPicture(
    p: Page,
    picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    groupPictureFor: MutableState<String?>
) {
    // The cast requires the details page of a chat to be showing.
    groupPictureFor.value = (p as Page.Info).cid
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}


/**
 * Adds all given names to the group shown on the details page.
 */
private fun addToGroup(account: Account, page: Page, names: List<String>) = account.add((page as Page.Info).cid, names)


/**
 * Mutes or unmutes the group shown on the details page.
 */
private fun muteGroup(account: Account, page: Page, on: Boolean) = account.mute((page as Page.Info).cid, on)

/**
 * Sets read receipts for this one chat only, separate from the account-wide setting on the
 * settings page.
 */
private fun setReceiptsFor(
    account: Account,
    p: Page,
    on: Boolean
) {
    (p as Page.Info).let {
        account.setReceiptsFor(it.cid, on)
    }
}

/**
 * Any failure to start the view intent, such as a malformed URL or no app that can open it, is
 * swallowed by runCatching.
 */
private fun openUrl(scope: BoxScope, context: Context, url: String) {
    runCatching {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url)
            )
        )
    }
}

/**
 * Records which person the picked image is for before the shared picker opens.
 */
private fun pickContactPicture(
    launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    contactPictureFor: MutableState<String?>,
    person: String
) {
    // This must come before launch, so the target is set by the time a picked image comes back.
    contactPictureFor.value = person
    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Navigation back to the chat happens at once, without waiting for leave to finish; a failure
 * shows up later through problem.
 */
private fun leaveGroup(
    p: Page,
    account: Account,
    problem: MutableState<String?>,
    page: MutableState<Page>
) {
    groupWork(problem) { account.leave((p as Page.Info).cid) }
    page.value = Page.Chat((p as Page.Info).cid)
}

/**
 * The on-screen state changes first, and then Settings.setPreview stores the choice.
 */
private fun setPreview(
    context: Context,
    preview: MutableState<Boolean>,
    show: Boolean
) {
    preview.value = show; Settings.setPreview(context, show)
}

/**
 * The state changes first, then Settings.setLock stores the choice, then the running MainActivity,
 * if context is one, applies it.
 */
private fun setLock(
    context: Context,
    lockOn: MutableState<Boolean>,
    on: Boolean
) {
    lockOn.value = on
    Settings.setLock(context, on)
    // Apply the new lock setting to the running activity right away.
    (context as? MainActivity)?.applyOverview()
}

/**
 * seconds is shown at once and stored through Settings.setLockAfter.
 */
private fun setLockAfter(
    context: Context,
    lockAfter: MutableState<Int>,
    seconds: Int
) {
    lockAfter.value = seconds; Settings.setLockAfter(context, seconds)
}
