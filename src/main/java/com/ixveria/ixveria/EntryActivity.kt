/*
 * Sends every launch on to MainActivity in landscape and finishes at once, so this activity never
 * stays on the back stack.
 */
package com.ixveria.ixveria

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle

class EntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the landscape request is in place before the activity's
        // setup runs.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.onCreate(savedInstanceState)
        startActivity(
            Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the task
                // instead of creating another.
                addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
        )
        finish()
    }
}
