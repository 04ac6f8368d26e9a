package io.github.dalnotor.lichat.ui

/** contentType fuer [LazyColumn]: liest nur die [items]-liste. */
internal class ChatListItemContentType(
    private val contentType: (ChatOffer) -> Any?,
    private val items: List<ChatOffer>,
) : (Int) -> Any? {
    /**
     * idx must lie within items, otherwise indexing throws IndexOutOfBoundsException.
     */
    override fun invoke(idx: Int): Any? = contentType.invoke(items[idx])
}
