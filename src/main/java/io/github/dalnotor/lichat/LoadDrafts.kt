package io.github.dalnotor.lichat

import io.github.dalnotor.lichat.core.Account

/** Gespeicherte Entwurfsfotos eines Gesprächs laden. */
fun loadDrafts(acc: Account, cid: String) = acc.draftPhotos(cid)
