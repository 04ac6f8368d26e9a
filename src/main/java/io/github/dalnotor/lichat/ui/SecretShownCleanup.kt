/*
 * Empties SecretShown.ids when the effect that returns this is disposed.
 */
package io.github.dalnotor.lichat.ui

import androidx.compose.runtime.DisposableEffectResult

internal class SecretShownCleanup : DisposableEffectResult {
  override fun dispose() {
    SecretShown.ids.clear()
  }
}
