package com.ixveria.ixveria.util

import android.graphics.Bitmap
import android.graphics.Rect

/**
 * Crop a face from a full bitmap using the given rect and add padding
 * around all four sides of the face rectangle.
 *
 * @param bitmap full camera frame
 * @param faceRect ML Kit's boundingBox (already scaled in bitmap coordinates)
 * @param paddingRatio percentage of face size to add as padding
 * @return cropped face bitmap or null if invalid
 */
fun cropFaceFromBitmapGender(
    bitmap: Bitmap,
    faceRect: Rect,
    paddingRatio: Float = 0.15f
): Bitmap? {

    if (bitmap.width <= 1 || bitmap.height <= 1) return null

    // Compute padding for all sides
    val padX = (faceRect.width() * paddingRatio).toInt()
    val padY = (faceRect.height() * paddingRatio).toInt()

    // Expand rectangle with padding
    val left   = (faceRect.left - padX).coerceIn(0, bitmap.width - 1)
    val top    = (faceRect.top  - padY).coerceIn(0, bitmap.height - 1)
    val right  = (faceRect.right + padX).coerceIn(0, bitmap.width)
    val bottom = (faceRect.bottom + padY).coerceIn(0, bitmap.height)

    val width  = right - left
    val height = bottom - top

    // Happens when the padded rect lies wholly outside the bitmap, such as right clamped to 0.
    if (width <= 0 || height <= 0) return null

    return try {
        Bitmap.createBitmap(bitmap, left, top, width, height)
    } catch (e: IllegalArgumentException) {
        null
    }
}
