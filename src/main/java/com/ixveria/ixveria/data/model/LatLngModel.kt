/*
 * Holds one location fix; accuracy and speed may be null, timeMs defaults to 0.
 */
package com.ixveria.ixveria.data.model

data class LatLngModel(
    val lat: Double,
    val lon: Double,
    val accuracyMeters: Float? = null,
    val speedMps: Float? = null,
    val timeMs: Long = 0
)
