package io.github.dalnotor.lichat.ui

/** Defaultlambda von `items` fuer `contentType`. */
object ChatListDefaultNull : (Any) -> Any? { override fun invoke(item: Any) = null }
