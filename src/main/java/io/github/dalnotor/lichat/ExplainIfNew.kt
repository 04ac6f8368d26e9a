package io.github.dalnotor.lichat

import android.content.Context
import androidx.compose.runtime.MutableState

/** Die Erklärung zeigen, solange sie noch nicht gesehen wurde. */
fun explainIfNew(ctx: Context, explaining: MutableState<Boolean>) {
    // Only ever sets true. An explanation already shown is left as it is.
    if (!Settings.explained(ctx)) explaining.value = true
}
