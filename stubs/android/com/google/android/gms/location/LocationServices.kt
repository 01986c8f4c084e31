// Stand-in for Google Play services' fused location client (com.google.android.gms.location), which needs the
// Google Play services app: the members LocationUpdatesDataSource calls, backed by Android's LocationManager
// (GPS and network providers; the newest last known fix is delivered first, then every update).
package com.google.android.gms.location

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context.applicationContext ?: context)
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> = try {
        removeLocationUpdates(callback)
        val lp = looper ?: Looper.myLooper() ?: Looper.getMainLooper()
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { it in lm.allProviders }
        providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { last ->
            Handler(lp).post { if (listeners[callback] === listener) listener.onLocationChanged(last) }
        }
        // Only minUpdateIntervalMillis is passed on, with a minimum distance of 0. Priority,
        // intervalMillis, maxUpdateDelayMillis and waitForAccurateLocation are ignored here, while
        // Play services honours them.
        for (p in providers) lm.requestLocationUpdates(p, request.minUpdateIntervalMillis, 0f, listener, lp)
        Tasks.forResult(null)
    } catch (e: SecurityException) {
        listeners.remove(callback)
        Tasks.forException(e)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { lm.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
