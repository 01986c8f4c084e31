/*
 * Exposes the location and motion flows of a LocationUpdatesDataSource and forwards start and stop
 * calls to it; onCleared also calls stopLocationUpdates, so updates stop when the ViewModel is
 * cleared even if stop was never called.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.location.Location
import androidx.lifecycle.ViewModel
import com.ixveria.ixveria.util.LocationUpdatesDataSource
import com.ixveria.ixveria.util.MotionState
import kotlinx.coroutines.flow.StateFlow

class LocationViewModel (
    private val dataSource: LocationUpdatesDataSource
) : ViewModel() {

    val location : StateFlow<Location?> = dataSource.locationFlow
    val motion : StateFlow<MotionState?> = dataSource.motionFlow

    fun start() { dataSource.startLocationUpdates() }
    fun stop() { dataSource.stopLocationUpdates() }
    override fun onCleared() {
        super.onCleared()
        dataSource.stopLocationUpdates()
    }
}
