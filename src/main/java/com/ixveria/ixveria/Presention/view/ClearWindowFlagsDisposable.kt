package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

// Lets the screen turn off again once the effect leaves composition.
class ClearWindowFlagsDisposable(
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        // Only keep-screen-on is cleared; other window flags are left as they are.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
