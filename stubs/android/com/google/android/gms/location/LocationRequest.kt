// Stand-in for Google Play services' location request types (com.google.android.gms.location): plain holders
// used by the LocationManager-backed FusedLocationProviderClient stand-in.
package com.google.android.gms.location

import android.location.Location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val maxUpdateDelayMillis: Long,
    val waitForAccurateLocation: Boolean
) {
    /**
     * Setters store any value, unlike Play services, whose builder throws IllegalArgumentException
     * on a negative interval or delay.
     */
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var maxUpdateDelayMillis = 0L
        private var waitForAccurateLocation = true

        fun setMinUpdateIntervalMillis(ms: Long) = apply { minUpdateIntervalMillis = ms }
        fun setMaxUpdateDelayMillis(ms: Long) = apply { maxUpdateDelayMillis = ms }
        fun setWaitForAccurateLocation(wait: Boolean) = apply { waitForAccurateLocation = wait }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, maxUpdateDelayMillis, waitForAccurateLocation)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult internal constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}
