package com.ixveria.ixveria.util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Scales a rect from detector input coordinates to bitmap coordinates. For example, with input
 * 480x640 and bitmap 960x1280 the scale is 2, so left 10 becomes 20.
 */
fun mapRectToBitmap(rect: Rect, inputW: Int, inputH: Int, bmpW: Int, bmpH: Int): Rect {
    val scaleX = bmpW.toFloat() / inputW.toFloat()
    val scaleY = bmpH.toFloat() / inputH.toFloat()

    val l = (rect.left * scaleX).roundToInt()
    val t = (rect.top * scaleY).roundToInt()
    val r = (rect.right * scaleX).roundToInt()
    val b = (rect.bottom * scaleY).roundToInt()

    // Clamping always yields a rect of at least 1x1 inside the bitmap, even if the scaled rect
    // falls outside it or collapses.
    val left = l.coerceIn(0, bmpW - 1)
    val top = t.coerceIn(0, bmpH - 1)
    val right = r.coerceIn(left + 1, bmpW)
    val bottom = b.coerceIn(top + 1, bmpH)
    return Rect(left, top, right, bottom)
}
fun alignAndCropFast(
    original: Bitmap,
    faceRect: Rect,
    face: Face,
    paddingRatio: Float = 0.25f
): Bitmap? {
    val leftEye = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
    val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
    // Without both eyes there is no angle to level, so no crop is produced.
    if (leftEye == null || rightEye == null) return null

    // Eye angle
    val dx = rightEye.x - leftEye.x
    val dy = rightEye.y - leftEye.y
    // Angle of the left-to-right eye line. For example, dx 100 and dy 10 give about 5.7 degrees.
    val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble()))

    // Rotate entire bitmap so the eyes become horizontal
    val matrix = Matrix().apply { postRotate(-angle.toFloat()) }
    val rotated = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)

    // Padding around face box
    val padX = (faceRect.width() * paddingRatio).toInt()
    val padY = (faceRect.height() * paddingRatio).toInt()

    // The padded box, where the face lies in the rotated bitmap, is clamped to it. A result of 1
    // pixel or less in either dimension returns null.
    val box = alignedBox(faceRect, original, leftEye, rightEye)
    val left = (box.left - padX).coerceAtLeast(0)
    val top = (box.top - padY).coerceAtLeast(0)
    val right = (box.right + padX).coerceAtMost(rotated.width)
    val bottom = (box.bottom + padY).coerceAtMost(rotated.height)
    val w = right - left
    val h = bottom - top
    if (w <= 1 || h <= 1) return null

    // Crop directly from rotated original
    return Bitmap.createBitmap(rotated, left, top, w, h)
}
