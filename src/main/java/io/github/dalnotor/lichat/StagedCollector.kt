/*
 * Collects pairs of conversation id and staged items, and saves the items that carry bytes as
 * draft photos of that conversation on the drafter executor.
 */
package io.github.dalnotor.lichat

import androidx.compose.runtime.MutableState
import io.github.dalnotor.lichat.core.Account
import io.github.dalnotor.lichat.ui.Staged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class StagedCollector(
    private val accountState: MutableState<Account?>,
    private val stagedLoadedState: MutableState<List<Staged>>,
    private val launchScope: CoroutineScope
) : FlowCollector<Pair<String?, List<Staged>>> {
override suspend fun emit(value: Pair<String?, List<Staged>>) {
    val cid = value.first
    val stagedList = value.second
    val account = accountState.value
    // Returns without saving when no conversation or account is known, or when the list equals the
    // last one handled.
    if (cid == null || account == null || stagedList == stagedLoadedState.value) return
    
    stagedLoadedState.value = stagedList
    // Staged items without bytes are dropped from the draft list.
    val drafts = stagedList.mapNotNull { item ->
        val bytes = item.bytes
        if (bytes != null) Account.DraftPhoto(bytes, item.name, item.mime, item.once, item.secret, item.asFile, item.markedUp) else null
    }
    drafter.execute {
        runCatching {
            account.setDraftPhotos(cid, drafts)
        }
    }
}
}
