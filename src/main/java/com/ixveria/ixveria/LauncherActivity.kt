/*
 * Resumes the saved route. It reads the last route, falls back to the QR code route when none is
 * stored, passes it to MainActivity as start_route, and finishes itself.
 */
package com.ixveria.ixveria

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.ixveria.ixveria.Presention.navigation.Routes

class LauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.onCreate(savedInstanceState)

        val lastRoute = loadLastRoute(this) ?: Routes.QRCODE

        startActivity(
            Intent(this, MainActivity::class.java).apply {
                putExtra("start_route", lastRoute)
                // With SINGLE_TOP, a MainActivity already on top receives this intent as a new
                // intent, so start_route reaches that instance rather than a fresh onCreate.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
        )
        finish()
    }
}
