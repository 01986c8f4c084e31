/*
 * Merges fused location fixes with rotation and linear acceleration sensor events into a speed and
 * heading estimate, published through two StateFlows. startLocationUpdates registers the location
 * callback and the sensors, and stopLocationUpdates removes both. Each GPS fix that carries speed
 * resets the predicted speed to a smoothed GPS speed. Between fixes, linear acceleration samples
 * nudge that prediction and damp it. Each location fix, each rotation event and each accepted
 * acceleration sample rebuilds a MotionState from the shared speed, heading and last location
 * fields. Location callbacks run on the main looper.
 */
package com.ixveria.ixveria.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.cos
import kotlin.math.sin

class LocationUpdatesDataSource(
    private val context: Context
) : SensorEventListener {

    private val fused: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    // --- Flows ---
    private val _locationFlow = MutableStateFlow<Location?>(null)
    /**
     * Holds the latest fix and stays null until the first location callback.
     */
    val locationFlow: StateFlow<Location?> = _locationFlow

    private val _motionFlow = MutableStateFlow<MotionState?>(null)
    /**
     * Stays null until the first emitMotion call, and each emit publishes a new MotionState.
     */
    val motionFlow: StateFlow<MotionState?> = _motionFlow

    /**
     * Non-null while updates are requested, so it also acts as the started flag checked by
     * startLocationUpdates.
     */
    private var callback: LocationCallback? = null

    // --- Sensors ---
    private val rotSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            ?: sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
    private val linAccSensor: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

    /**
     * Set even when neither sensor exists, so register and unregister stay paired.
     */
    private var sensorsRegistered = false

    // Dead reckoning -tila
    private var speedSmoothed = 0f     // GPS-suodatettu nopeus (m/s)
    /**
     * Reset to speedSmoothed on each GPS fix with speed, then drifted by acceleration samples
     * until the next fix, and never below zero.
     */
    private var speedPredicted = 0f    // sensoreilla ennustettu nopeus (m/s)
    private var headingDeg = 0f        // kompassin suunta 0..360 (°)
    /**
     * Zero means there is no previous sample, so the next sample only seeds the timestamp.
     */
    private var lastAccTsNs = 0L

    // Temp
    private val rotationMatrix = FloatArray(9)
    /**
     * Rotation events write the azimuth here, and acceleration events read it as yaw; it stays all
     * zeros until a rotation event arrives.
     */
    private val orientation = FloatArray(3)

    // --- Tunables (hienosäädä laitteen mukaan) ---
    private val gpsSpeedAlpha = 0.20f        // GPS nopeuden exp. siirtymä 0..1
    private val accelInfluence = 0.06f       // lisäiskun paino (m/s per (m/s^2*dt))
    /**
     * With no acceleration, 100 samples leave 0.995^100 ≈ 0.61 of the predicted speed.
     */
    private val damping         = 0.995f     // vaimennus jokaisella kiihtyvyysnäytteellä

    fun startLocationUpdates(intervalMs: Long = 5000L) {
        // Repeated calls are ignored until stopLocationUpdates clears the callback, so a later
        // intervalMs has no effect.
        if (callback != null) return

        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            intervalMs
        ).apply {
            setMinUpdateIntervalMillis(2000L)
            // A zero max delay asks for each fix as it comes instead of batched.
            setMaxUpdateDelayMillis(0L)
            setWaitForAccurateLocation(false)
        }.build()

        callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                _locationFlow.value = loc

                // GPS nopeuden suodatus
                if (loc.hasSpeed()) {
                    val s = loc.speed // m/s
                    // Exponential smoothing: a smoothed 10 m/s and a fix of 15 m/s give 10 + 0.2·5
                    // = 11 m/s.
                    speedSmoothed += gpsSpeedAlpha * (s - speedSmoothed)
                    speedPredicted = speedSmoothed
                }

                // Emit motio perustason (ilman inertioita)
                emitMotion(loc)
            }
        }

        // The !! holds because callback was assigned just above.
        fused.requestLocationUpdates(request, callback!!, Looper.getMainLooper())
        registerSensorsIfNeeded()
    }

    fun stopLocationUpdates() {
        callback?.let { fused.removeLocationUpdates(it) }
        callback = null
        unregisterSensorsIfNeeded()
    }

    private fun registerSensorsIfNeeded() {
        if (sensorsRegistered) return
        sensorsRegistered = true
        // The rotation sensor falls back to the game rotation vector, whose azimuth is not
        // referenced to magnetic north.
        rotSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        linAccSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    private fun unregisterSensorsIfNeeded() {
        if (!sensorsRegistered) return
        sensorsRegistered = false
        sensorManager.unregisterListener(this)
        // Cleared so the first sample after a restart does not span the stopped interval.
        lastAccTsNs = 0L
    }

    // --- SensorEventListener ---
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                // The azimuth comes out in −π..π radians; adding 360 before the modulo maps −90°
                // to 270°.
                SensorManager.getOrientation(rotationMatrix, orientation)
                // orientation[0] ~ azimuth radians; 0 = pohjoinen
                val az = (Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0
                headingDeg = az.toFloat()

                // Emita suunta heti
                emitMotion(_locationFlow.value)
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                val ts = event.timestamp // ns
                if (lastAccTsNs != 0L) {
                    val dt = (ts - lastAccTsNs) / 1_000_000_000f
                    // Gaps outside 2–120 ms skip integration, but the timestamp still advances
                    // below, so one bad gap drops only one sample.
                    if (dt in 0.002f..0.120f) {
                        // LIN_ACCEL on lineaarinen postpoiston jälkeinen; x ~ left-right, y ~ forward/backward (puhelimen sisä-referenssi)
                        val accX = event.values[0]
                        val accY = event.values[1]
                        // Approksimaatio matkasuuntaan käyttämällä kompassin suuntaa:
                        // longitudinaalimerkki = (x * cos(yaw) + y * sin(yaw)) oletetaan yksinkertainen mappaus.
                        // Tämä on karkea mutta hyödyllinen ilman IMU-kalibrointia.
                        val yawRad = orientation[0].toDouble()
                        // With yaw 0 this is accX alone, and with yaw 90° it is accY alone.
                        val longComp = accX * cos(yawRad) + accY * sin(yawRad)

                        // Inkrementoi ennustettua nopeutta pienen vaikutuksen verran, demppaa sitten
                        val dv = (longComp * dt * accelInfluence).toFloat()
                        // Example: starting from 10 m/s, longComp 2 m/s² over dt 0.02 s gives dv
                        // 0.0024, then 10.0024 · 0.995 ≈ 9.952 m/s.
                        speedPredicted = (speedPredicted + dv) * damping
                        if (speedPredicted < 0f) speedPredicted = 0f

                        emitMotion(_locationFlow.value)
                    }
                }
                lastAccTsNs = ts
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun emitMotion(loc: Location?) {
        // Accuracy and raw GPS speed are null when there is no fix or the fix lacks that field;
        // the published speed is always the prediction.
        val acc = if (loc != null && loc.hasAccuracy()) loc.accuracy else null
        val gpsS = if (loc != null && loc.hasSpeed()) loc.speed else null
        _motionFlow.value = MotionState(
            speedMps = speedPredicted,     // ENNUSTE (tila + sensorit)
            headingDeg = headingDeg,       // Kompassin suunta
            accuracyM = acc,               // GPS-tarkkuus (info)
            gpsSpeedMps = gpsS             // Raaka GPS nopeus (info)
        )
    }
}
