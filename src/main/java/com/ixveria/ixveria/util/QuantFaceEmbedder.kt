/*
 * Prepares faces for embedding and compares embeddings. alignFace turns a frame so the eye line is
 * level, and alignedBox maps the ML Kit bounding box into that turned bitmap.
 * prepareFaceForEmbeddingEnrollment chains both, pads and clamps the box, crops, and scales to
 * 112×112. cosineSimilarity scores two vectors, and flipHorizontal mirrors a bitmap.
 */
package com.ixveria.ixveria.util

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** ---- Cosine similarity + alignment ---- */
fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
    val n = min(a.size, b.size)
    var dot = 0f; var na = 0f; var nb = 0f
    for (i in 0 until n) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
    // Vectors are cut to the shorter length, and the floor on the norm product makes a zero vector
    // score 0 instead of NaN; for example, (1,0) and (1,1) give 1/1.414 ≈ 0.707.
    return dot / (sqrt(na) * sqrt(nb)).coerceAtLeast(1e-12f)
}

fun alignFace(src: Bitmap, leftEye: PointF, rightEye: PointF): Bitmap {
    val dx = rightEye.x - leftEye.x
    val dy = rightEye.y - leftEye.y
    // Eyes at (100,100) and (200,120) give atan2(20,100) ≈ 11.3°, and rotating by −11.3° levels
    // them.
    val angle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
    val m = Matrix().apply { postRotate(-angle) }
    // The result takes the size of the rotated bounds, so it is larger than src for any angle
    // other than a multiple of 90°.
    return Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
}

/**
 * Where [box] of [src] lies in alignFace(src, leftEye, rightEye): its centre turns with the pixels
 * and moves as createBitmap moves the turned bounds to 0,0; its size stays.
 */
fun alignedBox(box: Rect, src: Bitmap, leftEye: PointF, rightEye: PointF): Rect {
    val angle = Math.toDegrees(atan2((rightEye.y - leftEye.y).toDouble(), (rightEye.x - leftEye.x).toDouble())).toFloat()
    val m = Matrix().apply { postRotate(-angle) }
    val bounds = RectF(0f, 0f, src.width.toFloat(), src.height.toFloat()).also { m.mapRect(it) }
    val c = floatArrayOf(box.exactCenterX(), box.exactCenterY()).also { m.mapPoints(it) }
    // Shifts the box by how far its centre moved, measured from the top-left of the rotated
    // bounds.
    return Rect(box).apply { offset((c[0] - bounds.left - box.exactCenterX()).roundToInt(), (c[1] - bounds.top - box.exactCenterY()).roundToInt()) }
}

/**
 * Rekisteröinnissä: suoristaa silmien mukaan, rajaa ML Kit -boxista ja skaalaa **112×112**.
 * Palauttaa null, jos silmien maamerkkejä ei löydy.
 */
fun prepareFaceForEmbeddingEnrollment(frame: Bitmap, face: Face): Bitmap? {
    val le = face.getLandmark(FaceLandmark.LEFT_EYE)?.position ?: return null
    val re = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position ?: return null
    val aligned = alignFace(frame, le, re)

    val box = alignedBox(face.boundingBox, frame, le, re)
    // Sama leveydestä laskettu marginaali kaikille sivuille
    val padX = (box.width() * 0.25f).toInt()
    val left = (box.left - padX).coerceAtLeast(0)
    val top = (box.top - padX).coerceAtLeast(0)
    val right = (box.right + padX).coerceAtMost(aligned.width)
    val bottom = (box.bottom + padX).coerceAtMost(aligned.height)

    // The clamped edges keep the crop inside the aligned bitmap.
    val crop = Bitmap.createBitmap(aligned, left, top, (right - left), (bottom - top))
    return Bitmap.createScaledBitmap(crop, 112, 112, true)
}

fun flipHorizontal(src: Bitmap): Bitmap =
    Bitmap.createBitmap(src, 0, 0, src.width, src.height, Matrix().apply { preScale(-1f, 1f) }, true)
