/*
 * Collects APK URIs from a flow and, for each one, puts it in shared pending state, passes it to
 * the activity's installApk, and then clears that state.
 */
package com.ixveria.ixveria.Presention.view

import android.app.Activity
import android.net.Uri
import android.util.Log

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

class InstallUriCollector(
    private val activity: Activity,
    private val pendingApkUri: MutableState<Uri?>
) : FlowCollector<Uri?> {
    override suspend fun emit(value: Uri?) {
        Log.e("INSTALL_UI", "received uri=$value")
        pendingApkUri.value = value
        Log.e("INSTALL_UI", "calling installApk مباشرة...")
        activity.installApk(value)
        // Reset only after installApk returns, so the state holds a value just while that install
        // call is in progress.
        pendingApkUri.value = null
    }
}
