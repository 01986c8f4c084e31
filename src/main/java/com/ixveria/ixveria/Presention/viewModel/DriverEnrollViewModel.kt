/*
 * Runs a step-by-step driver enrollment: three face photos (front, right, left) and then a license
 * photo, all held in Compose state. Each face capture goes through ML Kit face detection on a
 * background dispatcher, a head-yaw check, a crop and an embedding of the crop and its mirror. The
 * background block returns either a reason string or an ("ok", vector) pair, which is routed to
 * handleFail or handleSuccess. Success saves the vector per pose and moves the step forward. The
 * license capture skips detection and sets completed. Upload turns the stored bitmaps into JPEG
 * files and sends them with the user id and email from preferences.
 */
package com.ixveria.ixveria.Presention.viewModel

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ixveria.ixveria.Firebase.analytics.AnalyticsTracker
import com.ixveria.ixveria.data.repository.NetworkRepository
import com.ixveria.ixveria.util.AppPreferences
import com.ixveria.ixveria.util.ArcFaceEmbedder
import com.ixveria.ixveria.util.bitmapToJpegFile
import com.ixveria.ixveria.util.flipHorizontal
import com.ixveria.ixveria.util.prepareFaceForEmbeddingEnrollment
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DriverEnrollViewModel(
    private val embedder: ArcFaceEmbedder,
    private val appPreferences: AppPreferences,
    private val repo: NetworkRepository,
    private val analytics: AnalyticsTracker
) : ViewModel() {

    /**
     * Built on first access, so the ML Kit client is created only when a face capture or onCleared
     * first touches it.
     */
    private val detector: FaceDetector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .enableTracking()
                .build()
        )
    }

    /**
     * The UI reads this; every change replaces the whole value through copy, which lets Compose
     * see the update.
     */
    var state by mutableStateOf(EnrollUiState())
        private set

    /**
     * headY is the detector's yaw in degrees. FRONT accepts -10..10, so 12 fails; RIGHT needs at
     * least 20 and LEFT at most -20, so a yaw of 15 matches no pose. LICENSE never reaches this
     * check because its capture returns early.
     */
    private fun expectedPoseOk(headY: Float, pose: DriverPose): Boolean = when (pose) {
        DriverPose.FRONT -> abs(headY) <= 10f
        DriverPose.RIGHT -> headY >= 20f
        DriverPose.LEFT -> headY <= -20f
        DriverPose.LICENSE -> true
    }

    fun onCaptureBitmap(context: Context, bmp: Bitmap) {
        // completed is set only by the license capture, so later captures are ignored until a
        // step is retaken.
        if (state.completed) return
        // The pose is read once here and passed to handleSuccess, so a step change during
        // detection does not relabel this capture.
        val pose = state.step

        analytics.event("driver_enroll_capture_attempt", mapOf("pose" to pose.name))

        // 1) رخصة/بطاقة: حفظ كصورة فقط (لا face / لا embedding)
        if (pose == DriverPose.LICENSE) {
            // The license path is synchronous: no detection or embedding, just a thumbnail and the
            // raw bitmap kept for upload.
            val licenseThumb = makeThumb(bmp)
            state = state.copy(
                doneLicense = true,
                licenseThumb = licenseThumb,
                licenseRaw = bmp,          // ✅ مهم جداً للرفع الأصلي
                completed = true,
                error = null,
                message = "✅ تم تصوير الرخصة/البطاقة.. اضغط تم التسجيل"
            )
            return
        }

        // 2) وجوه: Face Detection + Crop + Embedding + حفظ
        viewModelScope.launch {
            // The block's value is untyped: a String reason on failure, or a Pair whose second is
            // the vector on success.
            val result = withContext(Dispatchers.Default) {
                try {
                    val input = InputImage.fromBitmap(bmp, 0)
                    // Tasks.await blocks this Default worker until detection finishes; a failed
                    // task throws and lands in the catch below.
                    val faces = Tasks.await(detector.process(input))
                    // With several faces, the largest box wins: 200x200 (40000) beats 120x150
                    // (18000).
                    val face = faces.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
                        ?: return@withContext "no_face"

                    val headY = face.headEulerAngleY
                    if (!expectedPoseOk(headY, pose)) {
                        return@withContext "bad_pose:${headY}"
                    }

                    val crop = prepareFaceForEmbeddingEnrollment(bmp, face)
                        ?: return@withContext "prep_failed"

                    // فحص الجودة بيسجّل تحذير بس ومش بيرفض الصورة
                    val ok = isGoodCropForEmbedding(crop)
                    if (!ok) {
                        Log.e("ENROLL", "⚠️ weak quality but accepted")
                    }

                    // Embeds the crop and its mirror image, then averages them element by element.
                    // For example, 0.4 and 0.2 give 0.3. The averaged vector has vec1's length.
                    val vec1 = embedder.embed(crop)

                    val flipped = flipHorizontal(crop)
                    val vec2 = embedder.embed(flipped)
                    val vec = FloatArray(vec1.size) { i -> (vec1[i] + vec2[i]) / 2f }

                    Log.e("FACENET", "ENROLL embedding created")

                    "ok" to vec
                } catch (e: Exception) {
                    Log.e("ENROLL", "error ${e.message}")
                    "error:${e.message}"
                }
            }

            // This runs back on viewModelScope after withContext returns, so state is written from
            // the coroutine's own dispatcher.
            when (result) {
                is String -> handleFail(result)
                is Pair<*, *> -> {
                    // Only the success branch builds a Pair, and its second is always the averaged
                    // FloatArray.
                    @Suppress("UNCHECKED_CAST")
                    val vector = result.second as FloatArray
                    handleSuccess(context, pose, vector, bmp)
                }
                else -> handleFail("unknown")
            }
        }
    }

    /**
     * Turns a reason code into a message and stores it as both message and error. Step and done
     * flags are untouched, so the same pose is asked for again. A bad_pose code carries the
     * measured yaw, which is shown to the user.
     */
    private fun handleFail(reason: String) {
        val msg = when {
            reason == "no_face" -> when (state.step) {
                DriverPose.LICENSE -> "الصورة مش واضحة. قرّب الرخصة/البطاقة وخليها في النص."
                else -> "مش شايف وش واضح. قرب شوية وخلي الإضاءة كويسة."
            }
            reason.startsWith("bad_pose:") -> {
                val y = reason.removePrefix("bad_pose:")
                when (state.step) {
                    DriverPose.FRONT -> "بص قدّام الكاميرا (مش يمين/شمال). y=$y"
                    DriverPose.RIGHT -> "لفّ وشك يمين شوية. y=$y"
                    DriverPose.LEFT -> "لفّ وشك شمال شوية. y=$y"
                    DriverPose.LICENSE -> "صوّر الرخصة/البطاقة بشكل مستقيم من غير ميل."
                }
            }
            reason == "too_small" -> "الوجه صغير قوي. قرب من الكاميرا."
            reason == "crop_failed" -> "فشل قصّ الوجه. جرّب تاني."
            reason.startsWith("error:") -> "خطأ: ${reason.removePrefix("error:")}"
            else -> "حصلت مشكلة. جرّب تاني."
        }
        state = state.copy(message = msg, error = msg)
    }

    /**
     * Scales so the longer side becomes 160 px while keeping the aspect ratio. For example,
     * 1920x1080 gives scale 0.0833 and a 160x90 result. coerceAtLeast keeps a very thin image at 1
     * px or more.
     */
    private fun makeThumb(src: Bitmap): Bitmap {
        val maxSide = maxOf(src.width, src.height).toFloat()
        val scale = (160f / maxSide)
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    private fun handleSuccess(ctx: Context, pose: DriverPose, emb: FloatArray, rawBmp: Bitmap) {
        val thumb = makeThumb(rawBmp)

        // Persists the vector for this pose before the state update. Re-capturing a pose
        // overwrites its saved vector.
        when (pose) {
            DriverPose.FRONT -> DriverEnrollmentStore.saveFront(ctx, emb)
            DriverPose.RIGHT -> DriverEnrollmentStore.saveRight(ctx, emb)
            DriverPose.LEFT -> DriverEnrollmentStore.saveLeft(ctx, emb)
            DriverPose.LICENSE -> {} // لا embedding
        }

        analytics.event("driver_enroll_capture_success", mapOf("pose" to pose.name))

        // Done flags accumulate: earlier poses stay done and the current pose is added.
        val front = state.doneFront || pose == DriverPose.FRONT
        val right = state.doneRight || pose == DriverPose.RIGHT
        val left = state.doneLeft || pose == DriverPose.LEFT

        val frontThumb = if (pose == DriverPose.FRONT) thumb else state.frontThumb
        val rightThumb = if (pose == DriverPose.RIGHT) thumb else state.rightThumb
        val leftThumb = if (pose == DriverPose.LEFT) thumb else state.leftThumb

        // ✅ خزّن raw لكل زاوية
        val frontRaw = if (pose == DriverPose.FRONT) rawBmp else state.frontRaw
        val rightRaw = if (pose == DriverPose.RIGHT) rawBmp else state.rightRaw
        val leftRaw = if (pose == DriverPose.LEFT) rawBmp else state.leftRaw

        // نحدد الخطوة الجاية (الرخصة بعد خلص الثلاث وجوه)
        val nextStep = when {
            !front -> DriverPose.FRONT
            !right -> DriverPose.RIGHT
            !left -> DriverPose.LEFT
            else -> DriverPose.LICENSE
        }

        val nextMsg = when {
            pose == DriverPose.FRONT && nextStep == DriverPose.RIGHT -> "✅ خدنا أول صورة.. لفّ وشك يمين واضغط تاني"
            pose == DriverPose.RIGHT && nextStep == DriverPose.LEFT -> "✅ خدنا تاني صورة.. لفّ وشك شمال واضغط تالت مرة"
            pose == DriverPose.LEFT && nextStep == DriverPose.LICENSE -> "✅ صور الوجوه خلصت.. دلوقتي صوّر الرخصة/البطاقة"
            else -> "اضغط التقاط"
        }

        state = state.copy(
            step = nextStep,
            doneFront = front,
            doneRight = right,
            doneLeft = left,
            frontThumb = frontThumb,
            rightThumb = rightThumb,
            leftThumb = leftThumb,

            frontRaw = frontRaw,   // ✅ مهم للرفع
            rightRaw = rightRaw,   // ✅
            leftRaw = leftRaw,     // ✅

            error = null,
            message = nextMsg
        )

        // Runs on every success that leaves all three faces done, including after a retake, so the
        // event and flag can be written more than once.
        if (front && right && left) {
            analytics.event("driver_enroll_faces_completed")
            appPreferences.init()
            appPreferences.putBoolean("driver_enrolled", true)
        }
    }

    /**
     * For a face pose, stores an empty FloatArray under that pose and clears its flag, thumbnail
     * and raw bitmap. Step is set back to that pose.
     */
    fun retake(pose: DriverPose, ctx: Context) {
        when (pose) {
            DriverPose.FRONT -> DriverEnrollmentStore.saveFront(ctx, FloatArray(0))
            DriverPose.RIGHT -> DriverEnrollmentStore.saveRight(ctx, FloatArray(0))
            DriverPose.LEFT -> DriverEnrollmentStore.saveLeft(ctx, FloatArray(0))
            DriverPose.LICENSE -> {}
        }

        // Clearing any face pose also clears doneLicense and completed, so the license has to be
        // captured again.
        state = when (pose) {
            DriverPose.FRONT -> state.copy(
                doneFront = false, frontThumb = null, step = DriverPose.FRONT,
                frontRaw = null, doneLicense = false // لو رجعت الأولى لازم الرخصة تتعمل تاني
            )
            DriverPose.RIGHT -> state.copy(
                doneRight = false, rightThumb = null, step = DriverPose.RIGHT,
                rightRaw = null, doneLicense = false
            )
            DriverPose.LEFT -> state.copy(
                doneLeft = false, leftThumb = null, step = DriverPose.LEFT,
                leftRaw = null, doneLicense = false
            )
            DriverPose.LICENSE -> state.copy(
                doneLicense = false, licenseThumb = null, step = DriverPose.LICENSE, completed = false,
                licenseRaw = null
            )
        }
        // This second copy sets completed to false for every pose, not only LICENSE.
        state = state.copy(error = null, message = "اعمل الصورة دي تاني", completed = false)
    }

    /**
     * ✅ رفع الصور + الرخصة الأصلية (RAW) من State
     */
    fun upload3FacesToServer(ctx: Context, onSuccess: (Boolean) -> Unit) {
        // The upload uses the raw bitmaps when present and falls back to the thumbnails.
        appPreferences.init()

        val userId = appPreferences.getInt("userId", 0)
        val email = appPreferences.getString("email", "") ?: ""

        // ✅ نفضّل raw ونرجع للـ thumb لو raw مش موجود
        val frontBmp = state.frontRaw ?: state.frontThumb
        val rightBmp = state.rightRaw ?: state.rightThumb
        val leftBmp = state.leftRaw ?: state.leftThumb
        val licenseBmp = state.licenseRaw ?: state.licenseThumb

        // A userId of 0 or a blank email counts as missing. Nothing is uploaded and the callback
        // gets false at once.
        if (userId == 0 || email.isBlank() || frontBmp == null || rightBmp == null || leftBmp == null || licenseBmp == null) {
            state = state.copy(error = "بيانات ناقصة للرفع (userId/email/صور/رخصة)")
            onSuccess(false)
            return
        }

        state = state.copy(error = null, message = "جاري رفع الصور...")

        viewModelScope.launch {
            try {
                // File names embed the user id, so userId 42 gives front_42.jpg and the others
                // follow the same pattern.
                val frontFile = bitmapToJpegFile(ctx, frontBmp, "front_$userId.jpg")
                val rightFile = bitmapToJpegFile(ctx, rightBmp, "right_$userId.jpg")
                val leftFile = bitmapToJpegFile(ctx, leftBmp, "left_$userId.jpg")
                val licenseFile = bitmapToJpegFile(ctx, licenseBmp, "license_$userId.jpg")

                // Only the repository call is moved to the IO dispatcher.
                val resp = withContext(Dispatchers.IO) {
                    repo.uploadFaces(userId, email, frontFile, rightFile, leftFile, licenseFile)
                }

                // The upload counts as a success only when resp.ok is true. On success the
                // driver_uploaded preference is set.
                if (resp.ok) {
                    appPreferences.putBoolean("driver_uploaded", true)
                    state = state.copy(error = null, message = "✅ تم رفع الصور والرخصة للسيرفر")
                    onSuccess(true)
                } else {
                    state = state.copy(error = "السيرفر رفض الرفع (ok=false)")
                    onSuccess(false)
                }

                Log.e("UPLOAD_FACE", "Response: $resp")
            } catch (e: Exception) {
                state = state.copy(error = "فشل رفع الصور: ${e.message}")
                Log.e("UPLOAD_FACE", "ERR: ${e.message}")
                onSuccess(false)
            }
        }
    }

    /**
     * Logs a screen-specific event and a generic screen_view with name and class parameters.
     */
    fun onScreenOpen() {
        analytics.event("screen_driver_enroll_open")
        analytics.event(
            "screen_view",
            mapOf(
                "screen_name" to "driver_enroll",
                "screen_class" to "DriverEnrollScreen"
            )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Any exception from closing the detector is ignored, so clearing the ViewModel cannot
        // throw here.
        try { detector.close() } catch (_: Exception) {}
    }
}
