/*
 * Callback that writes cid into the shared rowMenu state, selecting this row.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.MutableState

internal class ChatRowMenuSetter(
    private val cid: String,
    private val rowMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        rowMenu.value = cid
    }
}
