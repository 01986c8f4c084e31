package com.ixveria.ixveria.util

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * KioskController
 * - Piilottaa nav-barin (tilapalkki jää näkyviin, Device Ownerina se estetään)
 * - Käynnistää Lock Task Mode (Screen Pinning)
 *
 * Huom: Lock Task Mode: esim.
 *   adb shell dpm set-device-owner com.ixveria.ixveria/.util.MyDeviceAdminReceiver
 */
object KioskController {

    /**
     * Every DevicePolicyManager call here passes this receiver as the admin. It must match the
     * component that was provisioned as device owner.
     */
    fun adminComponent(context: Context): ComponentName =
        ComponentName(context, MyDeviceAdminReceiver::class.java)

    /** Onko tämä Device Owner (ADB provisioning) */
    fun isDeviceOwner(context: Context): Boolean {
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        // True only on a device provisioned as device owner. The status bar calls below depend on
        // this check.
        return dpm.isDeviceOwnerApp(context.packageName)
    }

    /** Pakollinen Device Ownerille ennen startLockTaskia */
    fun setupKioskPolicies(context: Context) {
        // The caller must already be device owner. Otherwise these DevicePolicyManager calls throw
        // SecurityException.
        val dpm = context.getSystemService(DevicePolicyManager::class.java)
        val admin = adminComponent(context)

        // Sallitaan KIOSK-tila vain tälle paketille
        dpm.setLockTaskPackages(admin, arrayOf(context.packageName))

        // Voit säätää lockTaskFeatures tarpeen mukaan:
        // (LOCK_TASK_FEATURE_SYSTEM_INFO, ..._NOTIFICATIONS, ..._HOME, ..._OVERVIEW ...)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // NONE hides home, overview, notifications and system info while locked. Below Android
            // P the defaults stay.
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
        }
    }

    /** Kutsu kun haluat kiinnittää näkymän (esim. painame KIOSK-toggleä). */
    fun enterKiosk(activity: Activity) {
        val ctx = activity.applicationContext
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)
        val admin = adminComponent(ctx)

        // Status bar pois (vaatii Device Owner)
        if (isDeviceOwner(ctx)) {
            // The status bar is disabled before lock task starts, so it is already gone once the
            // screen is pinned.
            dpm.setStatusBarDisabled(admin, true)
        }

        // Piilota navigointipalkki (immersive)
        applyImmersiveFullscreen(activity)

        // Käynnistä Screen Pinning
        try {
            // If the package is not allowlisted, the system falls back to user-confirmed screen
            // pinning. Failures are swallowed, so the immersive UI is kept anyway.
            activity.startLockTask()
        } catch (_: Exception) {
            // Jos ei ole Device Owner, tämä voi kaatua SecurityException
        }
    }

    /** Kutsu kun haluat poistua kiosk-tilasta. */
    fun exitKiosk(activity: Activity) {
        val ctx = activity.applicationContext
        val dpm = ctx.getSystemService(DevicePolicyManager::class.java)
        val admin = adminComponent(ctx)

        if (isDeviceOwner(ctx)) {
            // This mirrors enterKiosk, restoring the status bar before leaving lock task.
            dpm.setStatusBarDisabled(admin, false)
        }

        try {
            // Errors are swallowed, so exitKiosk never throws.
            activity.stopLockTask()
        } catch (_: Exception) { }
    }

    fun isInLockTask(context: Context): Boolean {
        val am = context.getSystemService(ActivityManager::class.java)
        // Both pinned and locked modes count as being in lock task.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    fun applyImmersiveFullscreen(activity: Activity) {
        // Sovitetaan content edge-to-edge ja piilotetaan navigointipalkki
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        WindowInsetsControllerCompat(activity.window, activity.window.decorView).apply {
            // Nav bar pois ensin
            hide(WindowInsetsCompat.Type.navigationBars())
            // Status bar takaisin (näkyvä mutta immersive)
            show(WindowInsetsCompat.Type.statusBars())
            // A swipe shows the navigation bar briefly, and then it hides again.
            systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

}
