/*
 * Turns a map of event parameters into a Bundle and logs it as one named Firebase Analytics event,
 * with each value stored under the type its runtime class picks.
 */
package com.ixveria.ixveria.Firebase.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Sends the app's events to Firebase Analytics. */
class FirebaseAnalyticsTracker(context: Context) : AnalyticsTracker {

    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun event(name: String, params: Map<String, Any>) {
        val bundle = Bundle()
        // Whole numbers become longs, fractions doubles, booleans 1L or 0L, anything else its
        // toString; for example Int 5 arrives as 5L and true as 1L.
        params.forEach { (k, v) ->
            when (v) {
                is Long -> bundle.putLong(k, v)
                is Int -> bundle.putLong(k, v.toLong())
                is Double -> bundle.putDouble(k, v)
                is Float -> bundle.putDouble(k, v.toDouble())
                is Boolean -> bundle.putLong(k, if (v) 1L else 0L)
                else -> bundle.putString(k, v.toString())
            }
        }
        analytics.logEvent(name, bundle)
    }
}
