package io.github.dalnotor.lichat

/** Richtung eines Seitenübergangs. */
enum class Move { Forward, Back, SheetUp, SheetDown, Fade }
