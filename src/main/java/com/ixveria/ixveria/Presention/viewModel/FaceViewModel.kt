/*
 * Runs a per-frame face pipeline and a timer-driven ads gate, which share one set of mutable
 * fields, and adds two top-level helpers that score crop exposure. Each analyzer frame goes
 * through processFrame: it filters faces that face the camera, tracks one of them by tracking id
 * until three matching frames confirm it, and compares its embedding with stored driver embeddings
 * over a sliding window. Once an acceptable face has held for three seconds, it emits a single
 * navigation event. Separately, onMotionUpdate feeds a three-second speed window, and the monitor
 * loop, the two-minute move check and the quick resume loop combine face, location freshness and
 * motion into the gate state. initFaceNet must run before driver checks can happen, onScreenOpen
 * resets per-session state, and startAdsGateMonitor starts the gate coroutines that
 * stopAdsGateMonitor and onCleared cancel.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.graphics.Bitmap
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixveria.ixveria.Firebase.analytics.AnalyticsTracker
import com.ixveria.ixveria.ml.AgeGenderEstimator
import com.ixveria.ixveria.util.ArcFaceEmbedder
import com.ixveria.ixveria.util.FaceAnalyzer
import com.ixveria.ixveria.util.UIFace
import com.ixveria.ixveria.util.alignFace
import com.ixveria.ixveria.util.alignedBox
import com.ixveria.ixveria.util.cosineSimilarity
import com.ixveria.ixveria.util.flipHorizontal
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// Mean and variance of luminance, sampled sparsely (every 8th pixel each way).
// Returns mean (0-255) and variance (0-255^2) so the caller can tell
// "not enough light" (mean too low) from a flat/washed-out frame
// (variance too low).
fun bitmapLumaStats(bmp: Bitmap): Pair<Double, Double> {
    val w = bmp.width
    val h = bmp.height
    val step = 8
    // One row buffer is reused: getPixels fills a whole row, but only every 8th row is fetched and
    // only every 8th pixel of it is read. A 100x100 bitmap gives rows and columns 0, 8, ..., 96,
    // so 13 x 13 = 169 samples.
    val row = IntArray(w)
    var sum = 0.0
    var sumSq = 0.0
    var n = 0
    var y = 0
    while (y < h) {
        bmp.getPixels(row, 0, w, 0, y, w, 1)
        var x = 0
        while (x < w) {
            val p = row[x]
            // Pixels are packed ARGB ints; the shifts take red, green and blue and ignore alpha,
            // and the BT.601 luma weights map pure white to 255 and pure black to 0.
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            val lum = 0.299 * r + 0.587 * g + 0.114 * b
            sum += lum
            sumSq += lum * lum
            n++
            x += step
        }
        y += step
    }
    // With a zero width or height no sample is taken, so n stays 0 and both values come out NaN;
    // isGoodCropForEmbedding then rejects the crop because NaN lies outside its range.
    val mean = sum / n
    // Population variance is the mean of squares minus the squared mean: samples 100 and 120 give
    // mean 110 and variance 12200 - 12100 = 100.
    val variance = (sumSq / n) - (mean * mean)
    return mean to variance
}

// Accepts a crop only if its mean luma is within a usable range and its
// luma variance shows enough tonal detail (rejects flat/washed-out crops).
fun isGoodCropForEmbedding(crop: Bitmap): Boolean {
    // A crop with mean 120 and variance 400 passes; mean 120 with variance 100 fails the detail
    // check, and mean 40 fails the range check whatever its variance.
    val (meanLuma, variance) = bitmapLumaStats(crop)
    // Lower bound rejects too-dark crops, upper bound overexposed ones.
    if (meanLuma !in 50.0..200.0) return false
    // A flat crop can have an acceptable mean but almost no detail.
    if (variance < 250.0) return false
    return true
}

/**
 * ViewModel مسؤول عن:
 * - تحليل الصور (Face detection)
 * - التحقق من أن الوجه ليس وجه السائق (driver check)
 * - إنتاج حدث تنقّل واحد فقط عند ثبات الوجه
 * - تتبّع الحركة وإدارة حالة الـ Ads Gate (تشغيل/إيقاف)
 * - تسجيل Analytics مفصّل لكل حدث
 */
class FaceViewModel(
    private val estimator: AgeGenderEstimator,
    private val analytics: AnalyticsTracker
) : ViewModel() {

    /**
     * With replay 0, a navigation event reaches only collectors subscribed when it is emitted; the
     * single buffer slot lets emit return without waiting for a slow collector.
     */
    private val _navigateEvent = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 1
    )
    val navigateEvent: SharedFlow<Unit> = _navigateEvent.asSharedFlow()

    /**
     * Written in processFrame at most once per UI_EMIT_EVERY_MS, so it can trail the frame-level
     * decision by up to 200 ms.
     */
    private val _faceDetected = MutableStateFlow(false)
    val faceDetected: StateFlow<Boolean> = _faceDetected

    /**
     * Limits navigateEvent to one emission per session; only onScreenOpen clears it.
     */
    private var hasNavigated = false
    /**
     * Blink state for updateBlink: the count in the current 6 s window and whether the last
     * reading was closed.
     */
    private var blinkCount = 0
    private var lastEyesClosed = false

    /**
     * Frames processed and session start time, reported with face_detect_success.
     */
    private var attemptsCount: Int = 0
    private var sessionStartMs: Long = 0L


    /**
     * PAUSED_NO_LOCATION covers both stale location and the no-motion hold; PAUSED_NO_PASSENGER
     * covers a missing face, quota and liveness.
     */
    enum class AdsGateState {
        RUNNING, PAUSED_NO_PASSENGER, PAUSED_NO_LOCATION
    }
    /**
     * Entries are appended by debugInjectFakeMove and cleared by onScreenOpen.
     */
    data class LocationSample(
        val lat: Double,
        val lon: Double,
        val timeMs: Long,
        val speedMps: Float? = null,
        val accM: Float? = null
    )
    /**
     * One motion reading in km/h with its accuracy in metres; onMotionUpdate keeps readings from
     * the last 3 s.
     */
    data class MotionSample(
        val kmh: Float,
        val timeMs: Long,
        val accM: Float
    )


    /**
     * evaluateGate requires both limits to be reached, so the effective wait before
     * PAUSED_NO_PASSENGER is the larger one, 90 s.
     */
    private val NO_FACE_GRACE_MS = 1200L
    private val NO_FACE_TIMEOUT_MS = 90000L

    private var detectionStartedSent = false

    /**
     * Counts consecutive frames whose chosen face kept stableTrackId; REQUIRED_HITS of them
     * confirm the face.
     */
    private var stableHits = 0

    /**
     * Motion seen within this span counts as moving at each periodic move check.
     */
    private val MOVE_GRACE_MS = 90000L
    private var blinkWindowStartMs = 0L
    /**
     * Set when no motion is found, either at monitor start or by the move check; while it is true,
     * evaluateGate holds PAUSED_NO_LOCATION and the quick resume loop keeps polling.
     */
    private var pausedByNoMove: Boolean = false
    private var pausedNoMoveSinceMs: Long = 0L

    /**
     * Time of the last onMotionUpdate. evaluateGate treats it as stale after LOCATION_STALE_MS,
     * and the quick resume loop needs it to be within 3 s.
     */
    private var lastLocationUpdateMs = 0L

    private var forceNoMoveOnOpen = true

    /**
     * Created once by initFaceNet; the driver check runs only when it is set.
     */
    private var embedder: ArcFaceEmbedder? = null

    /**
     * Enrolled driver embeddings, up to three; when the list is empty, every single-face frame is
     * treated as not the driver.
     */
    private var driverEmbs: List<FloatArray> = emptyList()
    /**
     * Sliding window of the per-check maximum similarity to the driver, holding at most
     * DRIVER_WINDOW_FRAMES values.
     */
    private val driverSimWindow = ArrayDeque<Float>()
    private val DRIVER_WINDOW_FRAMES = 10
    /**
     * Thresholds for updateDriverDecisionWithWindow: the window average is compared with BLOCK_TH
     * and single values with STRONG_TH.
     */
    private val DRIVER_BLOCK_TH = 0.52f
    private val DRIVER_STRONG_TH = 0.58f
    /**
     * After a reset the first check runs at once, then every 250 ms, so a full 10-value window
     * needs checks at 0, 250, ..., 2250 ms, about 2.25 s.
     */
    private val DRIVER_CHECK_EVERY_MS = 250L
    private var lastDriverCheckMs = 0L
    /**
     * Until this is true, a single face cannot make okNow true, which holds back both navigation
     * and faceOk in evaluateGate.
     */
    private var driverDecisionReady = false
    private var driverBlocked = false


    /**
     * Called when the tracked face changes or is lost, so the new face has to refill the whole
     * window; zeroing lastDriverCheckMs lets the next frame run a check at once.
     */
    private fun resetDriverDecision(reason: String) {
        driverSimWindow.clear()
        driverDecisionReady = false
        driverBlocked = false
        lastDriverCheckMs = 0L
        Log.e("FACENET", "reset driver decision | $reason")
    }


    /**
     * Changed through setGate, except in startAdsGateMonitor, which sets RUNNING directly without
     * logging or analytics.
     */
    private val _gateState = MutableStateFlow(AdsGateState.RUNNING)
    val gateState: StateFlow<AdsGateState> = _gateState


    private var movingState: Boolean = false

    private val locSamples = ArrayDeque<LocationSample>()

    private val LOCATION_STALE_MS = 180000L
    private val MOVE_CHECK_EVERY_MS = 120_000L
    private val QUICK_CHECK_EVERY_MS = 2000L
    private val QUICK_RESUME_TIMEOUT_MS = 30000L


    /**
     * Non-null while the quick resume loop exists; startQuickResumeChecks returns early when it is
     * set, so only one loop runs.
     */
    private var quickResumeJob: Job? = null


    /**
     * Start of the current run of evaluations without an acceptable face; null while a face is
     * acceptable.
     */
    private var noFaceSinceMs: Long? = null


    private var moveCheckJob: Job? = null


    private var lastQuotaTickMs: Long = 0L
    /**
     * While true, evaluateGate holds PAUSED_NO_PASSENGER even with an acceptable face;
     * onScreenOpen clears it.
     */
    private var quotaBlocked: Boolean = false

    /**
     * Makes the open-time no-move pause apply once per startAdsGateMonitor call.
     */
    private var openNoMoveApplied = false
    /**
     * Per-frame faces for the UI, with isDriver set on the tracked face when it is judged to be
     * the driver.
     */
    private val _faces = MutableStateFlow<List<UIFace>>(emptyList())
    /**
     * Checked by evaluateGate; a blink or a head turn sets it true, as do onScreenOpen and
     * startAdsGateMonitor.
     */
    private var passengerAllowed = true
    val faces: StateFlow<List<UIFace>> = _faces
    /**
     * Analyzer image width and height, published together with faces.
     */
    private val _imageSize = MutableStateFlow(0 to 0)

    val imageSize: StateFlow<Pair<Int, Int>> = _imageSize
    /**
     * True once the tracked id reaches REQUIRED_HITS; cleared when the id changes after the grace
     * period or when the face has been gone longer than DROP_GRACE_MS.
     */
    private var confirmedFace = false
    /**
     * Liveness challenge state for isChallengePassed: challengePassed stays true until
     * onScreenOpen, and challengeStartedMs marks the start of the current 5 s window.
     */
    private var challengePassed = false
    private var challengeStartedMs = 0L
    private var lastHeadTurnMs = 0L
    private var lastMovingPrinted: Boolean? = null


    private var gateJob: Job? = null


    /**
     * A different tracking id replaces the stable one only after the stable id has gone unmatched
     * for longer than this.
     */
    private val stableResetGraceMs = 800L


    /**
     * Updated on every confirmed frame; used for the drop grace and for the 8 s face freshness in
     * evaluateGate.
     */
    private var lastFaceSeenMs = 0L
    private var stableTrackId: Int? = null
    private var lastStableMatchMs = 0L

    private val REQUIRED_HITS = 3
    /**
     * How long frames without a facing face may continue after the last confirmed frame before
     * tracking is reset.
     */
    private val DROP_GRACE_MS = 1500L


    /**
     * Start of the current unbroken run of acceptable frames; 0 means there is no run.
     */
    private var okSinceMs = 0L
    private var lockedQuotaTrackId: Int? = null
    private var lockedQuotaFaceKey: String? = null


    private var lastLivenessUpdateMs = 0L
    private var lastUiEmitMs = 0L

    /**
     * Throttles: liveness updates at most every 100 ms and UI flow writes at most every 200 ms.
     */
    private val livenessEveryMs = 100L
    private val UI_EMIT_EVERY_MS = 200L
    private val MAX_FACE_WAIT_MS = 15000L

    /**
     * An acceptable face must persist this long before navigation.
     */
    private val REQUIRED_OK_MS = 3000L

    /**
     * Last time onMotionUpdate saw motion; startMoveCheck compares it with MOVE_GRACE_MS, and 0
     * means motion was never seen.
     */
    private var lastMoveSeenMs: Long = 0L

    private val motionSamples = ArrayDeque<MotionSample>()

    /**
     * Records each motion reading in the 3 s window. If the window then shows motion while the
     * gate is in the no-move hold, it reopens the gate at once without waiting for the move check.
     */
    fun onMotionUpdate(speedMps: Float, headingDeg: Float, accuracyM: Float?) {
        val now = System.currentTimeMillis()

        // Any reading refreshes location freshness, even at zero speed.
        lastLocationUpdateMs = now
        // For example, 2 m/s becomes 7.2 km/h; a missing accuracy counts as 50 m, which puts the
        // moving threshold at 10 km/h.
        val speedKmh = speedMps * 3.6f
        val acc = (accuracyM ?: 50f)

        motionSamples.addLast(MotionSample(kmh = speedKmh, timeMs = now, accM = acc))

        // حافظي على آخر 3 ثواني
        while (motionSamples.isNotEmpty() && now - motionSamples.first().timeMs > 3000L) {
            motionSamples.removeFirst()
        }

        val moving = movingByMotionWindow(now)

        // ✅ لو الحركة ظهرت تاني أثناء القفل → افتحي الفيديو فورًا
        if (moving) {
            lastMoveSeenMs = now
            // Resumes only a hold caused by no motion; a gate paused for stale location has
            // pausedByNoMove false and is left to evaluateGate.
            if (pausedByNoMove && _gateState.value == AdsGateState.PAUSED_NO_LOCATION) {
                pausedByNoMove = false
                pausedNoMoveSinceMs = 0L
                movingState = true
                stopQuickResumeChecks()
                setGate(AdsGateState.RUNNING, now, "motion_resume_immediate")
            }
        }

        // Logs only when the moving result changes.
        if (lastMovingPrinted != moving) {
            lastMovingPrinted = moving
            Log.e(
                "MOVE",
                "MOTION moving=$moving kmh=${"%.1f".format(speedKmh)} heading=${
                    "%.0f".format(headingDeg)
                } acc=$acc"
            )
        }
    }

    /**
     * Counts readings from the last 3 s at or above a speed threshold that rises as average
     * accuracy worsens, and three such readings mean moving. For example, accuracies averaging 15
     * m give a 7 km/h threshold, and speeds of 8, 9, 6 and 7.5 give three fast readings, so the
     * result is moving. At one reading per second the window holds at most four readings.
     */
    private fun movingByMotionWindow(now: Long): Boolean {
        val windowMs = 3000L

        val window = motionSamples.filter { now - it.timeMs <= windowMs }
        if (window.isEmpty()) return false

        val avgAcc = window.map { it.accM }.average().toFloat()

        // Threshold بحسب الدقة (لو الدقة سيئة نخلي العتبة أعلى)
        val threshold = when {
            avgAcc <= 10f -> 5f     // دقة كويسة
            avgAcc <= 20f -> 7f
            else -> 10f
        }

        // عدد العينات السريعة
        val fastCount = window.count { it.kmh >= threshold }

        return fastCount >= 3
    }


    data class MoveStats(
        val medianKmh: Double,
        val p90Kmh: Double,
        val maxKmh: Double,
        val minKmh: Double,
        val totalDistM: Double,
        val usedPairs: Int,
        val windowCount: Int,
        val avgAccM: Double
    )


    /**
     * Test helper: if there is no location sample, it seeds one 10 s in the past at fixed
     * coordinates, then appends three samples from 6 s ago, 3 s ago and now.
     */
    fun debugInjectFakeMove(kmh: Double = 8.0, meters: Double = 40.0) {
        val now = System.currentTimeMillis()

        val last = locSamples.lastOrNull() ?: run {
            val egypt = LocationSample(30.0444, 31.2357, now - 10_000L, speedMps = 0f, accM = 8f)
            locSamples.addLast(egypt)
            egypt
        }

        // 1 degree lat ~ 111,111 m → meters -> deg
        val dLat = (meters / 111_111.0)
        val v = (kmh / 3.6).toFloat()

        val t1 = now - 6_000L
        val t2 = now - 3_000L
        val t3 = now

        /**
         * The three samples sit at offsets of zero, half of dLat and all of dLat in latitude; 40 m
         * gives about 0.00036 degrees.
         */
        val p1 = LocationSample(last.lat, last.lon, t1, speedMps = v, accM = 8f)
        val p2 = LocationSample(last.lat + dLat / 2.0, last.lon, t2, speedMps = v, accM = 8f)
        val p3 = LocationSample(last.lat + dLat, last.lon, t3, speedMps = v, accM = 8f)

        locSamples.addLast(p1)
        locSamples.addLast(p2)
        locSamples.addLast(p3)
        /**
         * Marking location and motion as fresh at now lets evaluateGate see fresh location and
         * lets the next move check see recent motion.
         */
        lastLocationUpdateMs = t3

        // ✅ مهم جدًا: ضع حركة حديثة
        lastMoveSeenMs = t3

        /**
         * Puts the gate logic into the no-move hold and restarts the move check, whose next run
         * comes MOVE_CHECK_EVERY_MS later.
         */
        pausedByNoMove = true
        startQuickResumeChecks()

        startMoveCheck()

        Log.e("MOVE", "DEBUG_FAKE_MOVE injected | kmh=$kmh meters=$meters now=$t3")
    }


    // =========================
    // Screen lifecycle
    // =========================

    fun onScreenOpen() {
        // Resets per-session tracking, driver, liveness, motion and navigation state so a
        // returning visit starts fresh; it does not touch the gate coroutines or gateState.
        sessionStartMs = System.currentTimeMillis()
        attemptsCount = 0          //  دي بتتصفّر
        detectionStartedSent = false
        hasNavigated = false       //  عشان يفتح صح لو رجع تاني
        analysisEnabled = true

        _faceDetected.value = false
        lastFaceSeenMs = 0L
        stableTrackId = null
        stableHits = 0
        confirmedFace = false
        // The liveness challenge window starts at session start.
        challengeStartedMs = sessionStartMs
        challengePassed = false
        blinkCount = 0
        blinkWindowStartMs = 0L
        lastEyesClosed = false

        lastHeadTurnMs = 0L
        passengerAllowed = true
        lastLocationUpdateMs = 0L
        locSamples.clear()
        okSinceMs = 0L
        lockedQuotaTrackId = null
        lockedQuotaFaceKey = null

        lastQuotaTickMs = 0L

        quotaBlocked = false

        forceNoMoveOnOpen = true

        pausedByNoMove = false
        pausedNoMoveSinceMs = 0L
        movingState = false
        lastMoveSeenMs = 0L

        // Same reset as resetDriverDecision, without the log.
        driverSimWindow.clear()
        driverDecisionReady = false
        driverBlocked = false
        lastDriverCheckMs = 0L

        analytics.event("screen_view",
            mapOf(
                "screen_name" to "FaceDetect",
                "screen_class" to "face_detect_Screen"
            )
        )

        analytics.event("screen_face_detect_open")
    }


    @Volatile
    private var analysisEnabled = true


    // =========================
    // Analyzer instance
    // =========================

    val analyzer: FaceAnalyzer = FaceAnalyzer(estimator) { newFaces, imgW, imgH, bmp, rot ->
        processFrame(newFaces, imgW, imgH, bmp, rot)
    }

    /**
     * Called by the analyzer for each frame, and the order of steps matters: tracking decides
     * confirmedFace, the driver check reads it, liveness and the UI use both, and the navigation
     * check reads the results of all of them.
     */
    private fun processFrame(
        newFacesRaw: List<UIFace>,
        imgW: Int,
        imgH: Int,
        bmp: Bitmap?,
        rot: Int
    ) {

        val now = System.currentTimeMillis()


        attemptsCount += 1

        if (!detectionStartedSent) {
            detectionStartedSent = true
            analytics.event("face_detect_started")
        }

        // الوجوه المواجهة للكاميرا فقط
        val strongFaces = newFacesRaw.filter { f -> isFacingCamera(f) }

        // Guards against division by zero when the image size is 0.
        val frameArea = (imgW * imgH).toFloat().coerceAtLeast(1f)
        // A face counts toward multi-face if its box covers at least 2% of the frame, about 6144
        // px² (roughly 78x78) in a 640x480 frame. Raw faces are counted, so a second person need
        // not face the camera.
        val th = 0.02f
        val hasMultiFace = (newFacesRaw.count { f ->
            ((f.rect.width() * f.rect.height()) / frameArea) >= th
        } >= 2)

        Log.e("MOVE", "MULTI_FACE_COUNT | detected=${newFacesRaw.size} countForMulti=${newFacesRaw.count { f ->
            ((f.rect.width() * f.rect.height()) / frameArea) >= th
        }} multiFace=$hasMultiFace filteredStrong=${strongFaces.size}")


        // With several facing faces, the one holding stableTrackId is kept; otherwise the largest
        // box wins.
        val strongestTracked: UIFace? = when {
            strongFaces.isEmpty() -> null
            strongFaces.size == 1 -> strongFaces.first()
            else -> {
                val tid = stableTrackId
                if (tid != null) {
                    strongFaces.firstOrNull { it.trackingId == tid }
                        ?: strongFaces.maxByOrNull { f -> f.rect.width() * f.rect.height() }
                } else {
                    strongFaces.maxByOrNull { f -> f.rect.width() * f.rect.height() }
                }
            }
        }

        val hasStrongFace = strongestTracked != null

        // =========================
        // stable id logic
        // =========================
        if (strongestTracked != null) {
            val tid = strongestTracked.trackingId

            // The first id seen starts a run of one hit.
            if (stableTrackId == null && tid != null) {
                stableTrackId = tid
                stableHits = 1
                lastStableMatchMs = now
            } else if (tid != null && tid == stableTrackId) {
                stableHits++
                lastStableMatchMs = now
            } else {
                // A different or missing id within 800 ms of the last match is ignored and hits
                // stay unchanged; after that, the new id starts a fresh run and the driver
                // decision restarts. A face without a tracking id keeps landing here, so it never
                // reaches REQUIRED_HITS.
                val msSinceLastMatch = now - lastStableMatchMs
                if (msSinceLastMatch > stableResetGraceMs) {
                    stableTrackId = tid
                    stableHits = 1
                    confirmedFace = false
                    resetDriverDecision("stable_id_changed")
                }
            }

            // With 3 hits needed, the same id on three frames confirms the face on the third, and
            // lastFaceSeenMs then refreshes on each later frame.
            if (stableTrackId != null && stableHits >= REQUIRED_HITS) {
                confirmedFace = true
                lastFaceSeenMs = now
            }
        } else {
            // If no face was ever confirmed, the age counts as infinite and tracking resets on the
            // first empty frame; otherwise it resets once DROP_GRACE_MS has passed.
            val ageWithoutFaceMs = if (lastFaceSeenMs == 0L) Long.MAX_VALUE else (now - lastFaceSeenMs)
            if (ageWithoutFaceMs > DROP_GRACE_MS) {
                stableTrackId = null
                stableHits = 0
                confirmedFace = false
                resetDriverDecision("face_dropped")
            }
        }

        // =========================
        // ✅ Driver check
        // =========================
        if (hasMultiFace) {
            // With two or more sizeable faces, the driver check is bypassed and counted as passed.
            driverDecisionReady = true
            driverBlocked = false
            driverSimWindow.clear()
        } else {
            // With no enrolled driver, the face cannot be the driver.
            if (driverEmbs.isEmpty()) {
                Log.e("FACENET", "No driver embeddings loaded")
                driverBlocked = false
                driverDecisionReady = true
                driverSimWindow.clear()
            } else {
                if (confirmedFace && strongestTracked != null && bmp != null && embedder != null) {
                    try {
                        val t = System.currentTimeMillis()
                        // Throttled to one check per DRIVER_CHECK_EVERY_MS; the time is stored
                        // before the work, so a failing check also waits.
                        if (t - lastDriverCheckMs >= DRIVER_CHECK_EVERY_MS) {
                            lastDriverCheckMs = t

                            // ============================
                            // 1) Expand box قبل أي حاجة
                            // ============================
                            val pad = (strongestTracked.rect.width() * 0.25f).toInt()
                            // Pads the detector box by 25% of its width on each side and clamps it
                            // to the bitmap, so a 200 px wide face gets 50 px; work continues only
                            // if the clamped box is non-empty.
                            val l = max(0, strongestTracked.rect.left - pad)
                            val topPad = max(0, strongestTracked.rect.top - pad)
                            val r = min(bmp.width, strongestTracked.rect.right + pad)
                            val bPad = min(bmp.height, strongestTracked.rect.bottom + pad)

                            if (r - l > 0 && bPad - topPad > 0) {

                                // If an eye landmark is missing, return leaves processFrame for
                                // this frame, so the liveness, UI and navigation steps below do
                                // not run for it.
                                val leftEye = strongestTracked.leftEye ?: return
                                val rightEye = strongestTracked.rightEye ?: return

                                val aligned = alignFace(
                                    src = bmp,
                                    leftEye = leftEye,
                                    rightEye = rightEye
                                )

                                // ============================
                                // 2) Expand على الصورة المحاذية
                                // ============================
                                val facePad = (strongestTracked.rect.width() * 0.35f).toInt()
                                // The face box mapped into the aligned bitmap is padded by 35% of
                                // the original face width and clamped to the aligned bitmap.
                                val alignedRect = alignedBox(strongestTracked.rect, bmp, leftEye, rightEye)

                                val alignedLeft = max(0, alignedRect.left - facePad)
                                val alignedTop = max(0, alignedRect.top - facePad)
                                val alignedRight = min(aligned.width, alignedRect.right + facePad)
                                val alignedBottom = min(aligned.height, alignedRect.bottom + facePad)

                                // createBitmap throws if the clamped width or height is not
                                // positive; the catch below logs it and keeps the previous
                                // decision.
                                val faceExpanded = Bitmap.createBitmap(
                                    aligned,
                                    alignedLeft,
                                    alignedTop,
                                    alignedRight - alignedLeft,
                                    alignedBottom - alignedTop
                                )

                                // ============================
                                // 3) Resize
                                // ============================
                                val faceResized = Bitmap.createScaledBitmap(
                                    faceExpanded,
                                    112,
                                    112,
                                    true
                                )

                                // ============================
                                // 4) Embedding + Flip TTA
                                // ============================
                                val emb1 = embedder!!.embed(faceResized)

                                // The embedder receives a 112x112 bilinear-scaled crop, and its
                                // mirrored copy is embedded too. The two embeddings are averaged
                                // element by element, so values 0.2 and 0.4 give 0.3.
                                val flipped = flipHorizontal(faceResized)
                                val emb2 = embedder!!.embed(flipped)

                                Log.e("FACENET", "PREP => faceSize=${faceResized.width}x${faceResized.height} leftEye=$leftEye rightEye=$rightEye")

                                val emb = FloatArray(emb1.size) { i ->
                                    (emb1[i] + emb2[i]) / 2f
                                }

                                // ============================
                                // 5) Compare
                                // ============================
                                var maxSim = -1f
                                var sum = 0f
                                var count = 0

                                // maxSim starts at -1, the lowest cosine value. Only the maximum
                                // over the enrolled embeddings goes into the window; the average
                                // is just logged.
                                driverEmbs.forEachIndexed { idx, emb0 ->
                                    val sim = cosineSimilarity(emb, emb0)
                                    Log.e("FACENET", "SIM[$idx] = $sim")
                                    if (sim > maxSim) maxSim = sim
                                    sum += sim
                                    count++
                                }

                                val avgSim = if (count > 0) sum / count else 0f

                                Log.e("FACENET", "RESULT => max=$maxSim avg=$avgSim count=$count")

                                // القرار يعتمد على max
                                Log.e("FACENET", "driverMaxSim=$maxSim")
                                Log.e("FACENET", "FINAL_DECISION_INPUT max=$maxSim avg=$avgSim")

                                updateDriverDecisionWithWindow(maxSim)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception in the check is logged and leaves the window and the
                        // decision as they were.
                        Log.e("FACENET", "driver check error: ${e.message}")
                    }
                }
            }
        }

        val ageMs = if (lastFaceSeenMs == 0L) -1L else (now - lastFaceSeenMs)
        Log.e("MOVE", "FACE_DEBUG | detected=${newFacesRaw.size} filtered=${strongFaces.size} multiFace=$hasMultiFace hasCandidate=$hasStrongFace stableId=$stableTrackId hits=$stableHits confirmed=$confirmedFace driverReady=$driverDecisionReady driverBlocked=$driverBlocked faceAge=$ageMs")

        // Liveness signals are sampled at most every 100 ms, and only for a confirmed face.
        if (confirmedFace && strongestTracked != null && (now - lastLivenessUpdateMs) >= livenessEveryMs) {
            lastLivenessUpdateMs = now
            updateBlink(now, strongestTracked.leftEyeOpenProb, strongestTracked.rightEyeOpenProb)
            updateHeadTurn(now, strongestTracked.headEulerY)
        }

        // Flows are written only when the image size is known, and at most every 200 ms. isDriver
        // is set only on the stable face, only after a decision, and never when several faces are
        // present.
        if (imgW > 0 && imgH > 0) {
            if ((now - lastUiEmitMs) >= UI_EMIT_EVERY_MS) {
                lastUiEmitMs = now
                _faces.value = newFacesRaw.map { f ->
                    val shouldBlock = if (hasMultiFace) false
                    else (driverDecisionReady && driverBlocked && f.trackingId == stableTrackId)
                    f.copy(isDriver = shouldBlock)
                }
                _imageSize.value = imgW to imgH

                // With multiple faces, detected follows confirmedFace alone.
                val detected = if (hasMultiFace) {
                    confirmedFace
                } else {
                    confirmedFace && driverDecisionReady && !driverBlocked
                }
                _faceDetected.value = detected
            }
        }

        // Multi-face alone makes a frame acceptable, even without a confirmed face; a single face
        // needs confirmation and a ready, non-driver decision.
        val okNow = hasMultiFace || (confirmedFace && driverDecisionReady && !driverBlocked)

        if (!okNow) {
            okSinceMs = 0L
        } else {
            // Any unacceptable frame resets the run to 0.
            if (okSinceMs == 0L) okSinceMs = now

            val passed = if (driverBlocked) isChallengePassed(now) else true
            val okForMs = (now - okSinceMs)

            Log.e(
                "FACE_NAV_CHECK",
                "okNow=$okNow confirmed=$confirmedFace driverReady=$driverDecisionReady blocked=$driverBlocked passed=$passed okForMs=$okForMs okSinceMs=$okSinceMs blinkCount=$blinkCount lastHeadTurnAgo=${if (lastHeadTurnMs == 0L) -1L else (now - lastHeadTurnMs)} challengeAge=${(now - challengeStartedMs)}"
            )

            // Fires once per session after an unbroken 3 s run; a run starting at 10,000 ms
            // navigates on the first frame at or after 13,000 ms.
            if (!hasNavigated && passed && okForMs >= REQUIRED_OK_MS) {
                hasNavigated = true
                analytics.event(
                    "face_detect_success",
                    mapOf(
                        "attempts" to attemptsCount,
                        "duration_ms" to (now - sessionStartMs),
                        "ok_for_ms" to okForMs,
                        "multi_face" to hasMultiFace
                    )
                )

                // processFrame is not a suspend function, so emit runs inside a coroutine.
                viewModelScope.launch { _navigateEvent.emit(Unit) }
                Log.e("FACE_NAV_EMIT", "✅ emit called (suspending)")

                val msg = "FACE_NAV ✅ okForMs=$okForMs passed=$passed multiFace=$hasMultiFace driverBlocked=$driverBlocked"
                Log.e("MOVE", msg)
            }
        }
    }

    // يقرر هل الوجه هو السائق بناءً على آخر DRIVER_WINDOW_FRAMES قيم تشابه
    private fun updateDriverDecisionWithWindow(sim: Float) {
        // Each check appends a value and the oldest is dropped past 10. Nothing is decided until
        // the window is full, so driverDecisionReady stays false after a reset.
        driverSimWindow.addLast(sim)
        if (driverSimWindow.size > DRIVER_WINDOW_FRAMES) {
            driverSimWindow.removeFirst()
        }
        if (driverSimWindow.size < DRIVER_WINDOW_FRAMES) return

        val window = driverSimWindow.toList()
        val avg = window.average().toFloat()
        val maxSim = window.maxOrNull() ?: sim
        val strongCount = window.count { it >= DRIVER_STRONG_TH }

        // Blocked if the average reaches 0.52 or any single value reaches 0.58. Nine values at
        // 0.45 plus one at 0.60 average 0.465 but block through the maximum, while ten values at
        // 0.50 do not block. Once the window is full, each new value re-decides on the sliding
        // window.
        val blocked = avg >= DRIVER_BLOCK_TH || strongCount >= 2 || maxSim >= DRIVER_STRONG_TH
        driverBlocked = blocked
        driverDecisionReady = true

        Log.e("FACENET", "DRIVER_DECISION 🔥 avg=$avg max=$maxSim strong=$strongCount blocked=$blocked")
    }

    private fun updateBlink(now: Long, leftEyeOpen: Float?, rightEyeOpen: Float?) {
        // Readings that lack either eye probability are ignored.
        if (leftEyeOpen == null || rightEyeOpen == null) return

        val avgOpen = (leftEyeOpen + rightEyeOpen) / 2f
        // Between 0.25 and 0.65 the state is kept, so noise near one threshold adds no blinks; a
        // blink is a closed reading followed by an open one, such as 0.1 then 0.8.
        val closed = avgOpen < 0.25f
        val open = avgOpen > 0.65f

        if (blinkWindowStartMs == 0L) blinkWindowStartMs = now

        // غمضة كاملة = قفل ثم فتح
        if (!lastEyesClosed && closed) {
            lastEyesClosed = true
        } else if (lastEyesClosed && open) {
            lastEyesClosed = false
            blinkCount++
            passengerAllowed = true
        }

        // The count is cleared every 6 s, so two blinks must fall within the same window to count
        // for the challenge.
        if (now - blinkWindowStartMs > 6000L) {
            blinkWindowStartMs = now
            blinkCount = 0
        }
    }

    private fun updateHeadTurn(now: Long, headEulerY: Float?) {
        // A yaw of 18 degrees either way counts as a head turn, at most once per 1.2 s.
        if (headEulerY != null && abs(headEulerY) >= 18f && now - lastHeadTurnMs > 1200L) {
            lastHeadTurnMs = now
            passengerAllowed = true
        }
    }

    /**
     * The challenge passes on two blinks or on a head turn within the last 4 s, and once passed it
     * stays passed until onScreenOpen. If 5 s go by without a pass, a new window starts and the
     * blink and head-turn evidence is cleared.
     */
    private fun isChallengePassed(now: Long): Boolean {
        val withinWindow = now - challengeStartedMs <= 5000L

        val recentHeadTurn = lastHeadTurnMs != 0L && now - lastHeadTurnMs <= 4000L
        if (blinkCount >= 2 || recentHeadTurn) {
            if (!challengePassed) {
                challengePassed = true
                analytics.event("face_liveness_challenge_passed")
            }
        }

        // انتهى وقت التحدي بدون نجاح → ابدأ تحدي جديد
        if (!withinWindow && !challengePassed) {
            analytics.event("face_liveness_challenge_failed")
            challengeStartedMs = now
            blinkCount = 0
            lastHeadTurnMs = 0L
            return false
        }
        return challengePassed
    }

    /**
     * Does nothing when the state is unchanged, so logs and ads_gate_changed fire only on
     * transitions.
     */
    private fun setGate(state: AdsGateState, now: Long, extra: String = "") {
        val current = _gateState.value
        if (current == state) return

        _gateState.value = state

        val msg =
            "gate $current -> $state | extra=$extra | now=$now | lastFaceSeenMs=$lastFaceSeenMs | lastLocMs=$lastLocationUpdateMs"
        Log.e("ADS_GATE", msg)
        analytics.event("ads_gate_changed",
            mapOf("state" to state.name, "extra" to extra))
    }

    /**
     * Checks run in priority order: stale location, then no acceptable face, quota, liveness and
     * the no-move hold, and otherwise RUNNING. With the last location at 0 ms, an evaluation at
     * 200,000 ms finds it 200 s old, over the 180 s limit, and pauses for location.
     */
    internal fun evaluateGate(now: Long) {
        val locFresh = lastLocationUpdateMs != 0L && (now - lastLocationUpdateMs) <= LOCATION_STALE_MS
        // An acceptable face must also have been confirmed within the last 8 s.
        val faceOk = confirmedFace && driverDecisionReady && !driverBlocked && lastFaceSeenMs != 0L && (now - lastFaceSeenMs) <= 8_000L

        if (!locFresh) {
            // Clearing pausedByNoMove also makes the quick resume loop stop on its next pass.
            pausedByNoMove = false
            setGate(AdsGateState.PAUSED_NO_LOCATION, now, "location_stale")
            return
        }

        if (!faceOk) {
            // Without a face, the gate keeps its current state until 90 s have passed and then
            // pauses for no passenger; leaving that pause needs an acceptable face again.
            if (noFaceSinceMs == null) noFaceSinceMs = now
            val noFaceMs = now - (noFaceSinceMs ?: now)

            if (noFaceMs >= NO_FACE_GRACE_MS && noFaceMs >= NO_FACE_TIMEOUT_MS) {
                setGate(AdsGateState.PAUSED_NO_PASSENGER, now, "no_face_timeout_${noFaceMs}ms")
            }
            return
        }

        noFaceSinceMs = null

        if (quotaBlocked) {
            setGate(AdsGateState.PAUSED_NO_PASSENGER, now, "quota_blocked")
            return
        }

        if (!passengerAllowed) {
            setGate(AdsGateState.PAUSED_NO_PASSENGER, now, "liveness_failed")
            return
        }

        if (pausedByNoMove) {
            setGate(AdsGateState.PAUSED_NO_LOCATION, now, "no_move_hold")
            return
        }
        setGate(AdsGateState.RUNNING, now, "ok")
    }

    /**
     * Resets the gate to RUNNING, restarts the move check, applies the open-time no-move pause and
     * then starts the evaluation loop. Because the state was just set to RUNNING, the open check
     * always pauses to PAUSED_NO_LOCATION, so the gate stays held until motion is seen.
     */
    fun startAdsGateMonitor(checkEveryMs: Long = 2000) {
        gateJob?.cancel()

        _gateState.value = AdsGateState.RUNNING
        passengerAllowed = true
        movingState = false

        // ✅ فحص No-Move عند الفتح يتطبق مرة واحدة بس
        openNoMoveApplied = false

        // ✅ شغلي move check
        startMoveCheck()

        // ✅ شغلي فحص No-Move مرة واحدة
        checkNoMoveImmediatelyOnOpen()


        // The first evaluation comes one interval after start, not immediately.
        gateJob = viewModelScope.launch {
            while (isActive) {
                delay(checkEveryMs)
                evaluateGate(System.currentTimeMillis())
            }
        }
    }

    fun stopAdsGateMonitor() {
        gateJob?.cancel()
        gateJob = null
        stopMoveCheck()
    }

    fun onNavigateFromFaceDetect(destination: String) {
        analytics.event("navigate_from_face_detect", mapOf("to" to destination))
    }

    // كل MOVE_CHECK_EVERY_MS: هل ظهرت حركة خلال MOVE_GRACE_MS؟
    fun startMoveCheck() {
        // Replacing the job resets the timer, so the first check comes 120 s after each call.
        moveCheckJob?.cancel()

        moveCheckJob = viewModelScope.launch {
            while (isActive) {
                delay(MOVE_CHECK_EVERY_MS)

                val now = System.currentTimeMillis()
                // Skipped while the gate is paused for no passenger, so motion never overrides
                // that pause here.
                if (_gateState.value != AdsGateState.PAUSED_NO_PASSENGER) {
                    val sinceMoveMs = if (lastMoveSeenMs == 0L) Long.MAX_VALUE else (now - lastMoveSeenMs)
                    // Moving means motion within the last 90 s; if none was ever seen, the gap
                    // counts as infinite.
                    val moving = sinceMoveMs <= MOVE_GRACE_MS
                    movingState = moving

                    if (moving) {
                        pausedByNoMove = false
                        pausedNoMoveSinceMs = 0L
                        stopQuickResumeChecks()
                        setGate(AdsGateState.RUNNING, now, "motion_presence_${sinceMoveMs}ms")
                    } else {
                        pausedByNoMove = true
                        pausedNoMoveSinceMs = now
                        setGate(AdsGateState.PAUSED_NO_LOCATION, now, "no_motion_2min_check")
                        startQuickResumeChecks()
                    }
                }
            }
        }
    }

    private fun checkNoMoveImmediatelyOnOpen() {
        // openNoMoveApplied limits this pause to once per startAdsGateMonitor call.
        if (openNoMoveApplied) return
        openNoMoveApplied = true

        val now = System.currentTimeMillis()

        if (_gateState.value == AdsGateState.PAUSED_NO_PASSENGER) {
            Log.e("MOVE", "OPEN_NO_MOVE skip: paused by passenger/no-face")
            return
        }

        pausedByNoMove = true
        pausedNoMoveSinceMs = now
        setGate(AdsGateState.PAUSED_NO_LOCATION, now, "no_move_open_immediate")
        startQuickResumeChecks()

        Log.e("MOVE", "OPEN_NO_MOVE applied -> PAUSED (no_move_open_immediate)")
    }

    // بعد القفل بسبب No-Move نفحص الحركة كل QUICK_CHECK_EVERY_MS لحد QUICK_RESUME_TIMEOUT_MS
    private fun startQuickResumeChecks() {
        // The loop polls every 2 s while pausedByNoMove stays true, stops after 30 s, and uses the
        // motion window only when a reading arrived within the last 3 s. After a timeout
        // pausedByNoMove remains true, so resuming then depends on onMotionUpdate or the next move
        // check.
        if (quickResumeJob != null) return

        val startMs = System.currentTimeMillis()

        quickResumeJob = viewModelScope.launch {
            while (isActive && pausedByNoMove) {
                val now = System.currentTimeMillis()

                if (now - startMs >= QUICK_RESUME_TIMEOUT_MS) {
                    Log.e("MOVE", "QUICK_RESUME stop: timeout")
                    // Cancelling its own job is followed by break, so the loop exits and the field
                    // is already null for the next start.
                    stopQuickResumeChecks()
                    break
                }

                if (lastLocationUpdateMs != 0L && now - lastLocationUpdateMs <= 3000L) {
                    val movingNow = movingByMotionWindow(now)
                    Log.e("MOVE", "QUICK_RESUME_MOTION | movingNow=$movingNow samples=${motionSamples.size}")

                    if (movingNow) {
                        pausedByNoMove = false
                        movingState = true
                        setGate(AdsGateState.RUNNING, now, "moving_quick_resume_motion")
                        stopQuickResumeChecks()
                        break
                    }
                }

                delay(QUICK_CHECK_EVERY_MS)
            }
        }
    }

    private fun stopQuickResumeChecks() {
        quickResumeJob?.cancel()
        quickResumeJob = null
    }

    fun stopMoveCheck() {
        moveCheckJob?.cancel()
        moveCheckJob = null
        stopQuickResumeChecks()
    }

    private fun isFacingCamera(face: UIFace): Boolean {
        // Faces without a yaw reading are rejected; missing pitch and roll count as 0.
        val yaw = face.headEulerY ?: return false
        val pitch = face.headEulerX ?: 0f
        val roll = face.headEulerZ ?: 0f

        if (abs(yaw) > 45f) return false
        if (abs(pitch) > 30f) return false
        if (abs(roll) > 30f) return false

        // At least one eye must be present.
        if (!face.hasLeftEye && !face.hasRightEye) return false

        // Missing eye probabilities count as 0.6, and an average under 0.25 rejects the face.
        val leftOpen = face.leftEyeOpenProb ?: 0.6f
        val rightOpen = face.rightEyeOpenProb ?: 0.6f
        return !((leftOpen + rightOpen) / 2f < 0.25f)
    }

    /**
     * Creates the embedder only on the first call, but reloads the enrolled embeddings on every
     * call and drops missing ones.
     */
    fun initFaceNet(context: Context) {
        if (embedder == null) {
            embedder = ArcFaceEmbedder(context, "mobilenet_arcface_optimized.tflite")
        }

        val (emb1, emb2, emb3) = DriverEnrollmentStore.loadAll(context)
        driverEmbs = listOfNotNull(emb1, emb2, emb3)
        Log.e("FACENET", "driver embeddings loaded = ${driverEmbs.size}")
        Log.e("FACENET", "driver embeddings loaded = ${driverEmbs.size}")
    }

    /**
     * Stops the coroutines and closes the analyzer when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        stopQuickResumeChecks()
        moveCheckJob?.cancel()
        gateJob?.cancel()
        analyzer.close()
    }
}
