package com.ixveria.ixveria.util

/**
 * timeMs is stamped when each emitMotion builds the state.
 */
data class MotionState(
    val speedMps: Float,
    val headingDeg: Float,                // Kompassin suunta 0..360, 0=Pohjoinen
    val accuracyM: Float?,                // GPS horisontaalinen tarkkuus
    val gpsSpeedMps: Float?,              // Raaka GPS nopeus (debug/info)
    val timeMs: Long = System.currentTimeMillis()
)
