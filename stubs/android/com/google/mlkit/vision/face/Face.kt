// Stand-in for ML Kit's Face and FaceLandmark (com.google.mlkit.vision.face): plain results of the
// face-detector stand-in (see FaceDetection.kt for how each value is derived).
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect

/**
 * Unlike ML Kit's Face, this class has no smiling probability, contours or getAllLandmarks.
 */
class Face internal constructor(
    val boundingBox: Rect,
    val trackingId: Int?,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    private val landmarks: List<FaceLandmark>
) {
    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == landmarkType }
}

class FaceLandmark internal constructor(val landmarkType: Int, val position: PointF) {
    companion object {
        const val MOUTH_BOTTOM = 0
        const val LEFT_EYE = 4
        const val NOSE_BASE = 6
        const val RIGHT_EYE = 10
    }
}
