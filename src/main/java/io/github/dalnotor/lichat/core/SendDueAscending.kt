/*
 * Sorts outbox pairs by "faellig", earliest due first; a missing time counts as 0.
 */
package io.github.dalnotor.lichat.core

import java.util.Comparator

import org.json.JSONObject

class SendDueAscending : Comparator<Pair<*, JSONObject>> {
    override fun compare(a: Pair<*, JSONObject>, b: Pair<*, JSONObject>) =
        a.second.optLong("faellig").compareTo(b.second.optLong("faellig"))
}
