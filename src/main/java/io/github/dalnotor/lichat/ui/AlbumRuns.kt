package io.github.dalnotor.lichat.ui

import org.json.JSONObject

/** Album and consecutive-run segmentation for one message list. */
class AlbumRuns(val leaders: Map<String, List<JSONObject>>, val hidden: Set<String>)
