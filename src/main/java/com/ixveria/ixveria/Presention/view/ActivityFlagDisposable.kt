/*
 * Clears FLAG_KEEP_SCREEN_ON from the activity's window when the Compose DisposableEffect
 * returning this result is disposed, so the screen can time out again.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

class ActivityFlagDisposable(
    private val activity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
