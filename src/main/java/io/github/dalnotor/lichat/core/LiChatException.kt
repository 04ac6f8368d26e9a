package io.github.dalnotor.lichat.core

/**
 * Ein Fehler mit einer Meldung für den Nutzer. [suggestions] sind freie Benutzernamen, wenn der
 * gewählte vergeben war; [detail] ist die technische Ursache fürs Protokoll.
 */
class LiChatException(
    message: String,
    val suggestions: List<String> = emptyList(),
    val detail: String? = null,
) : Exception(message)
