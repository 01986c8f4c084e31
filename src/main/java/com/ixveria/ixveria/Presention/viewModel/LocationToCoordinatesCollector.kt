/*
 * Adapts a pair collector to accept Location values, passing each on as latitude then longitude
 * and dropping all other Location fields.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.location.Location

import kotlinx.coroutines.flow.FlowCollector

internal class LocationToCoordinatesCollector(
    private val collector: FlowCollector<Pair<Double, Double>>
) : FlowCollector<Location> {
    override suspend fun emit(value: Location) {
        collector.emit(value.latitude to value.longitude)
    }
}
