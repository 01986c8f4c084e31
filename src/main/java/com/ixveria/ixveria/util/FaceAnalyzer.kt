package com.ixveria.ixveria.util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import com.ixveria.ixveria.ml.AgeGenderEstimator
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs ML Kit face detection on at most one frame at a time, at most every 250 ms. Face rects are
 * reported in the converted bitmap's coordinates, on the main thread.
 */
class FaceAnalyzer(
    private val estimator: AgeGenderEstimator,
    private val onResult: (List<UIFace>, imageWidth: Int, imageHeight: Int, bitmapUsed: Bitmap?, rotation: Int) -> Unit
) : ImageAnalysis.Analyzer {

    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .enableTracking()
            .build()
    )

    private var lastAnalyzeMs = 0L
    private val ANALYZE_EVERY_MS = 250L// 250ms ->4fps to reduce CPU

    /**
     * True from when a frame is accepted until its result is delivered or detection fails. Frames
     * arriving meanwhile are closed without processing.
     */
    private val busy = AtomicBoolean(false)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        val now = System.currentTimeMillis()
        // Throttle
        if (now - lastAnalyzeMs < ANALYZE_EVERY_MS) {
            imageProxy.close()
            return
        }

        // If busy, drop frame
        if (!busy.compareAndSet(false, true)) {
            imageProxy.close()
            return
        }

        // Set only after the busy check passes, so a frame dropped for being busy does not push
        // back the next attempt.
        lastAnalyzeMs = now

        val mediaImage = imageProxy.image

        // busy must be cleared here; otherwise every later frame would be dropped.
        if (mediaImage == null) {
            busy.set(false)
            imageProxy.close()
            return
        }

        val rotation = imageProxy.imageInfo.rotationDegrees
        // If conversion fails, bm is null. Detection still runs, but an empty face list and a null
        // bitmap are reported. ML Kit reports faces in the upright frame, so the bitmap is turned
        // upright too, and at 90 or 270 degrees the frame's width and height swap.
        val bm = try {
            imageProxy.toBitmap()  // heavy: image -> bitmap; do once
                .let { if (rotation == 0) it else Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(rotation.toFloat()) }, true) }
        } catch (e: Exception) {
            null
        }

        // Build InputImage from mediaImage & rotation
        val image = InputImage.fromMediaImage(mediaImage, rotation)
        val (uprightW, uprightH) = if (rotation % 180 == 0) image.width to image.height else image.height to image.width

        // The proxy must stay open until detection completes, because the InputImage wraps its
        // media image. The complete listener closes it.
        detector.process(image)
            .addOnSuccessListener { faces ->
                scope.launch {
                    // The finally block clears busy even if mapping, cropping or onResult throws.
                    try {
                        val mlFaces = if (faces.isNotEmpty() && bm != null) {
                            faces.map { face ->
                                // face.boundingBox is in the coordinates of the upright `image`,
                                // so map it to the bitmap coordinate space.
                                val rect = face.boundingBox
                                val faceRect = mapRectToBitmap(rect, uprightW, uprightH, bm.width, bm.height)

                                // Align & crop (returns aligned crop or null)
                                val alignedCrop: Bitmap? =alignAndCropFast(bm, faceRect, face)
                                val leftEyePt = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
                                val rightEyePt = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
                                toUIFace(
                                    face = face,
                                    age = -1,
                                    gender = "",
                                    alignedCrop = alignedCrop,
                                    leftEye = leftEyePt,
                                    rightEye = rightEyePt,
                                    rect=faceRect,
                                )
                            }
                        } else {
                            // onResult is still called with no faces, so the UI receives an empty
                            // result for this frame.
                            emptyList()
                        }

                        // back to Main for UI
                        withContext(Dispatchers.Main) {
                            onResult(
                                mlFaces,
                                uprightW,
                                uprightH,
                                bm,
                                rotation
                            )
                        }
                    } finally {
                        // mark free for the next frame
                        busy.set(false)
                    }
                }
            }
            .addOnFailureListener { err ->
                busy.set(false)
                // The complete listener still closes the proxy after a failure.
                err.printStackTrace()
            }
            .addOnCompleteListener {
                // close imageProxy to free CameraX pipeline
                imageProxy.close()
            }

    }

    /** Frees the detector and cancels the work still running, once the analyzer is discarded. */
    fun close() {
        detector.close()
        scope.cancel()
    }

    /**
     * Convert ML Kit face -> UI model
     */
    internal fun toUIFace(
        face: Face,
        age: Int,
        gender: String,
        alignedCrop: Bitmap?,
        leftEye: PointF?,
        rightEye: PointF?,
        rect:Rect
    ): UIFace {
        return UIFace(
            rect=rect,
            age = age,
            gender = gender,
            leftEyeOpenProb = face.leftEyeOpenProbability,
            rightEyeOpenProb = face.rightEyeOpenProbability,
            headEulerY = face.headEulerAngleY,
            headEulerX = face.headEulerAngleX,
            headEulerZ = face.headEulerAngleZ,
            trackingId = face.trackingId,
            hasLeftEye = face.getLandmark(FaceLandmark.LEFT_EYE) != null,
            hasRightEye = face.getLandmark(FaceLandmark.RIGHT_EYE) != null,
            hasNose = face.getLandmark(FaceLandmark.NOSE_BASE) != null,
            hasMouth = face.getLandmark(FaceLandmark.MOUTH_BOTTOM)!=null,
            alignedCrop = alignedCrop,
            leftEye=leftEye,
            rightEye=rightEye
        )
    }
}
