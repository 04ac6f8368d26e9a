package io.github.dalnotor.lichat.ui

import org.json.JSONObject

/** Weitere Aktionen auf einer Nachricht. */
class MoreActions(
    /** Nachricht weiterleiten. */
    val forward: (String, String) -> Unit = { _, _ -> },
    /** Nachricht anheften. */
    val pin: (String) -> Unit = {},
    /** Stern setzen/loesen. */
    val star: (String, Boolean) -> Unit = { _, _ -> },
    /** Privat auf diese Nachricht antworten. */
    val privateReply: (JSONObject) -> Unit = {},
    /** Nachricht teilen. */
    val share: (JSONObject) -> Unit = {},
)
