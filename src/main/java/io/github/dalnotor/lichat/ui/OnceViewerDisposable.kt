package io.github.dalnotor.lichat.ui

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import io.github.dalnotor.lichat.MainActivity

/** Undoes the once-viewer's screen protection when it leaves the composition:
 *  unregisters the screen-capture callback, clears FLAG_SECURE and lets
 *  [MainActivity.applyOverview] apply its own setting again. */
class OnceViewerDisposable(
    private val callback: Activity.ScreenCaptureCallback?,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Screen-capture callbacks exist only from API 34; below that only the flag is cleared.
        if (Build.VERSION.SDK_INT >= 34) {
            if (callback != null && activity != null) {
                activity.unregisterScreenCaptureCallback(callback)
            }
        }
        // Cleared before applyOverview so MainActivity can set FLAG_SECURE again if its own
        // setting asks for it.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        (activity as? MainActivity)?.applyOverview()
    }
}
