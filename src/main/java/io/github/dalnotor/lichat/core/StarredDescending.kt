/*
 * Sorts pairs by "markiertUm", most recently starred first; a missing time counts as 0.
 */
package io.github.dalnotor.lichat.core

import java.util.Comparator

import org.json.JSONObject

class StarredDescending : Comparator<Pair<*, JSONObject>> {
    override fun compare(a: Pair<*, JSONObject>, b: Pair<*, JSONObject>) =
        b.second.optLong("markiertUm").compareTo(a.second.optLong("markiertUm"))
}
