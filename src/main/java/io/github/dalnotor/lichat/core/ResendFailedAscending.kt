/*
 * Sorts outbox pairs by "fehlgeschlagen", oldest failure first; a missing time counts as 0.
 */
package io.github.dalnotor.lichat.core

import java.util.Comparator

import org.json.JSONObject

class ResendFailedAscending : Comparator<Pair<*, JSONObject>> {
    override fun compare(a: Pair<*, JSONObject>, b: Pair<*, JSONObject>) =
        a.second.optLong("fehlgeschlagen").compareTo(b.second.optLong("fehlgeschlagen"))
}
