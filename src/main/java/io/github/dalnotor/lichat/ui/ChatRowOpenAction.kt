/*
 * Row callback that hands cid to onOpen, unless filter currently equals "geloescht".
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.MutableState

internal class ChatRowOpenAction(
    private val cid: String,
    private val onOpen: (String) -> Unit,
    private val filter: MutableState<String>,
    private val rowMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // With that filter, the row is not opened; cid goes into rowMenu instead.
        if (filter.value == "geloescht") rowMenu.value = cid else onOpen(cid)
    }
}
