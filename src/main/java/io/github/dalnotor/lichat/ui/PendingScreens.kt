package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.dalnotor.lichat.core.Account

// Placeholder until issue 9 lands: the chat list, new message, settings and details screens, each throwing.
private fun pending(): Nothing = throw NotImplementedError("issue 9")

class ChatOffer

val FILTERS: List<Pair<String, String>> = listOf("alle" to "Alle", "geloescht" to "Gelöscht")

@Composable
fun ChatList(account: Account, version: Int, seen: SnapshotStateMap<String, Int>, serverProblem: String?,
    unrestricted: Boolean, onOpen: (String) -> Unit, onNew: () -> Unit, onSettings: () -> Unit,
    onUnrestrict: () -> Unit, notifyingOn: Boolean, onNotifications: () -> Unit,
    onChatAction: (String, String) -> Unit): Unit = pending()

@Composable
fun NewMessage(problem: String?, onBack: () -> Unit, known: List<Pair<String, String>>, onScan: () -> Unit,
    onMyCode: () -> Unit, onRedeemPin: (String) -> Unit, onStart: (String) -> Unit, onNewInvite: () -> Unit,
    onInvitesChanged: (List<String>, String) -> Unit): Unit = pending()

@Composable
fun Details(account: Account, cid: String, version: Int, onBack: () -> Unit, onRemove: (String) -> Unit,
    actions: GroupActions): Unit = pending()

@Composable
fun SettingsScreen(account: Account, preview: Boolean, unrestricted: Boolean, onPreview: (Boolean) -> Unit,
    onPicture: () -> Unit, onUnrestrict: () -> Unit, onBack: () -> Unit, notifyingOn: Boolean,
    onNotifications: () -> Unit, receipts: Boolean, onReceipts: (Boolean) -> Unit, onName: (String, String) -> Unit,
    typing: Boolean, onTyping: (Boolean) -> Unit, devices: List<Account.OwnDevice>, linkResult: String?,
    onAccept: (String) -> Unit, onRemove: (String) -> Unit, onScanLink: () -> Unit, lockOn: Boolean,
    lockAfter: Int, securityReady: Boolean, onLock: (Boolean) -> Unit, onLockAfter: (Int) -> Unit): Unit = pending()
