/*
 * Wraps lock task start and stop for one activity; stopping also finishes that activity, and
 * keepScreenOn sets the window's keep-screen-on flag.
 */
package com.ixveria.ixveria.util

import android.app.Activity
import android.view.WindowManager

class KioskUseCase(private val activity: Activity) {
    fun startKiosk() {
        activity.startLockTask()
    }

    fun stopKiosk() {
        activity.stopLockTask()
        activity.finish()
    }

    fun keepScreenOn() {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

}
