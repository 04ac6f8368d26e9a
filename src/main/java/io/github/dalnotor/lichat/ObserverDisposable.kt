/*
 * Ends a Compose DisposableEffect by removing the observer from the lifecycle; it does nothing
 * when no lifecycle was given.
 */
package io.github.dalnotor.lichat

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ObserverDisposable(
    private val lifecycle: Lifecycle?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle?.removeObserver(observer)
    }
}
