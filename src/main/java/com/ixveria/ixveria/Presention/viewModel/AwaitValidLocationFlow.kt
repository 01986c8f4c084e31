/*
 * Turns a flow of Location updates into a flow of latitude and longitude pairs. Each update is
 * converted as it is collected.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.location.Location

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AwaitValidLocationFlow(
    private val source: Flow<Location>
) : Flow<Pair<Double, Double>> {
    override suspend fun collect(collector: FlowCollector<Pair<Double, Double>>) {
        source.collect(LocationToCoordinatesCollector(collector))
    }
}
