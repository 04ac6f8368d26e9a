package io.github.dalnotor.lichat.ui

/** item-key fuer [LazyColumn]: wendet [key] auf das element der [items]-liste an. */
internal class ChatListItemKey(
    private val key: (ChatOffer) -> Any,
    private val items: List<ChatOffer>,
) : (Int) -> Any {
    /**
     * idx must lie within items, otherwise indexing throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int) = key.invoke(items[idx])
}
