/*
 * Holds one detected face as an immutable record: its box, age and gender, optional eye and
 * head-angle readings, landmark flags and points, a driver flag and an optional cropped image.
 */
package com.ixveria.ixveria.util

import android.graphics.Bitmap
import android.graphics.PointF
import android.graphics.Rect

/**
 * Only the first eight parameters are required; the rest default to null or false, and copy() can
 * set them on an existing instance.
 */
data class UIFace(
    val rect: Rect,
    val age: Int,
    val gender: String,
    val leftEyeOpenProb: Float?,
    val rightEyeOpenProb: Float?,
    val headEulerY: Float?,
    val headEulerX: Float?,
    val headEulerZ: Float?,
    val trackingId: Int? = null,
    val hasLeftEye: Boolean = false,
    val hasRightEye: Boolean = false,
    val hasNose: Boolean = false,
    val hasMouth: Boolean = false,
    val leftEye: PointF? = null,
    val rightEye: PointF? = null,
    val isDriver: Boolean = false,
    val alignedCrop: Bitmap? = null
)
