package io.github.dalnotor.lichat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.dalnotor.lichat.core.Account
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope

// Placeholder until issue 8 lands: the app's root pieces, each throwing.
private fun pending(): Nothing = throw NotImplementedError("issue 8")

fun <T> work(block: () -> T, done: (T?, String?) -> Unit): Unit = pending()
fun <T> waitWork(block: () -> T, done: (T?, String?) -> Unit): Unit = pending()
fun <T> uploadWork(block: () -> T, done: (T?, String?) -> Unit): Unit = pending()
val drafter: Executor = Executor { pending() }

fun askBattery(battery: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context): Unit = pending()
fun liChatAppAskBattery(battery: ManagedActivityResultLauncher<Intent, ActivityResult>, context: Context): Unit = pending()
fun openNotificationSettings(context: Context): Unit = pending()
fun openChatEffect(context: Context, p: Page.Chat): suspend CoroutineScope.() -> Unit = pending()
fun seenEffect(seen: SnapshotStateMap<String, Int>, p: Page.Chat, acc: Account): suspend CoroutineScope.() -> Unit = pending()
fun devicesEffect(acc: Account, devices: MutableState<List<Account.OwnDevice>>): suspend CoroutineScope.() -> Unit = pending()
fun startScan(context: Context, camera: ManagedActivityResultLauncher<String, Boolean>, scanFor: MutableState<String>,
    cameraForPhoto: MutableState<Boolean>, scanning: MutableState<Boolean>, what: String): Unit = pending()
fun liChatAppStartScan(context: Context, camera: ManagedActivityResultLauncher<String, Boolean>, scanFor: MutableState<String>,
    cameraForPhoto: MutableState<Boolean>, scanning: MutableState<Boolean>, what: String): Unit = pending()
fun liChatAppStartCamera(context: Context, camera: ManagedActivityResultLauncher<String, Boolean>, cameraForPhoto: MutableState<Boolean>,
    shotFile: File, takePhoto: ManagedActivityResultLauncher<Uri, Boolean>, problem: MutableState<String?>): Unit = pending()

@Composable
internal fun Navigation(page: Page, onPage: (Page) -> Unit, content: ChatPageContent): Unit = pending()

@Composable
fun LiChatApp(opened: MutableState<String?>): Unit = pending()

internal fun liChatAppNavigationContent(
    acc: Account, seen: SnapshotStateMap<String, Int>, battery: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context, thisBox: androidx.compose.foundation.layout.BoxScope, actions: io.github.dalnotor.lichat.ui.AttachmentActions,
    camera: ManagedActivityResultLauncher<String, Boolean>,
    picker: ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, Uri?>,
    version: androidx.compose.runtime.State<Int>, serverProblem: androidx.compose.runtime.State<String?>,
    unrestricted: MutableState<Boolean>, page: MutableState<Page>, problem: MutableState<String?>,
    notifying: MutableState<Boolean>, scanFor: MutableState<String>, cameraForPhoto: MutableState<Boolean>,
    scanning: MutableState<Boolean>, myCode: MutableState<Pair<String?, String?>?>,
    inviting: MutableState<Pair<String, String?>?>, invitingOpen: MutableState<Boolean>,
    groupPictureFor: MutableState<String?>, contactPictureFor: MutableState<String?>, preview: MutableState<Boolean>,
    lockOn: MutableState<Boolean>, lockAfter: MutableState<Int>, receipts: MutableState<Boolean>,
    typingOn: MutableState<Boolean>, devices: MutableState<List<Account.OwnDevice>>, linking: MutableState<String?>,
): ChatPageContent = pending()
