/*
 * Small device helpers: a connectivity check, a screen-size test and a short toast.
 */
package com.ixveria.ixveria.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import kotlin.math.sqrt

/** True when the active network has internet capability. */
fun isInternetAvailable(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    // No active network, or no capabilities for it, returns false instead of throwing.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/** True when the screen's diagonal is at least 7 inches. */
fun isTablet7InchOrMore(context: Context): Boolean {
    val dm = context.resources.displayMetrics
    // Pixels divided by dots per inch give inches. Example: 1200×1920 px at 240 dpi is 5×8 in, a
    // diagonal of about 9.4 in.
    val w = dm.widthPixels / dm.xdpi
    val h = dm.heightPixels / dm.ydpi
    return sqrt((w * w + h * h).toDouble()) >= 7.0
}

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
