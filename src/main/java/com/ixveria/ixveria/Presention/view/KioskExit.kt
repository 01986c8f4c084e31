/*
 * Exit routine shared by the no-tablet and QR screens; it needs an Activity because it both
 * changes a component state and finishes the task.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import com.ixveria.ixveria.LauncherActivity
import com.ixveria.ixveria.util.KioskController

/** Leaves kiosk mode, stops the app acting as the home launcher and closes its UI. */
fun exitKioskCloseUiAndDisableLauncher(activity: Activity) {
    KioskController.exitKiosk(activity)
    // DONT_KILL_APP keeps the process running while the component is disabled, so the task is
    // still finished afterwards.
    activity.packageManager.setComponentEnabledSetting(
        ComponentName(activity, LauncherActivity::class.java),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP
    )
    activity.finishAndRemoveTask()
}
