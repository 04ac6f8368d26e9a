package io.github.dalnotor.lichat.ui

import org.json.JSONObject

/** Aktionen auf der Kontaktkarte. */
class GroupActions(
    val rename: (String) -> Unit = {},
    val picture: () -> Unit = {},
    val add: (List<String>) -> Unit = {},
    val mute: (Boolean) -> Unit = {},
    val leave: () -> Unit = {},
    /** Lesebestaetigungen an/aus. */
    val receipts: (Boolean) -> Unit = {},
    /** Kontakt sperren bzw. entsperren; null, wenn nicht angeboten. */
    val block: ((String, Boolean) -> Unit)? = null,
    /** Profilbild fuer diesen Kontakt waehlen. */
    val contactPicture: (String) -> Unit = {},
    /** Kontaktbild zuruecksetzen. */
    val resetContactPicture: (String) -> Unit = {},
    /** Anhang oeffnen. */
    val openAttachment: (JSONObject) -> Unit = {},
    /** Link oeffnen. */
    val openLink: (String) -> Unit = {},
)
