/*
 * Starts the system installer for an APK uri and grants it read access; a null uri does nothing,
 * and NEW_TASK lets the installer open in a task of its own.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Hands the downloaded APK (a FileProvider uri) to the system package installer.
 */
fun Activity.installApk(uri: Uri?) {
    if (uri == null) return
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(intent)
}
