/*
 * Converts a CameraX YUV frame to an upright Bitmap by packing its planes as NV21, round-tripping
 * through an in-memory JPEG, then rotating; also saves bitmaps as JPEG files in the cache
 * directory.
 */
package com.ixveria.ixveria.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

fun ImageProxy.toBitmap(): Bitmap {
    val yBuffer = this.planes[0].buffer
    val uBuffer = this.planes[1].buffer
    val vBuffer = this.planes[2].buffer

    val ySize = yBuffer.remaining()
    val uSize = uBuffer.remaining()
    val vSize = vBuffer.remaining()

    val nv21 = ByteArray(ySize + uSize + vSize)

    yBuffer.get(nv21, 0, ySize)
    // V is copied before U because NV21 holds the Y plane followed by interleaved V and U bytes.
    vBuffer.get(nv21, ySize, vSize)
    uBuffer.get(nv21, ySize + vSize, uSize)

    val yuvImage = YuvImage(nv21, ImageFormat.NV21, this.width, this.height, null)
    val out = ByteArrayOutputStream()
    yuvImage.compressToJpeg(Rect(0, 0, this.width, this.height), 95, out)

    val imageBytes = out.toByteArray()
    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)

    val rotationDegrees = this.imageInfo.rotationDegrees

        val matrix = Matrix()
                matrix.postRotate(rotationDegrees.toFloat())

        // The rotation comes from imageInfo, so a 90-degree frame returns with width and height
        // swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/**
 * Writes to cacheDir under fileName, overwriting any file of that name; use closes the stream even
 * if compress throws.
 */
fun bitmapToJpegFile(context: Context, bitmap: Bitmap, fileName: String, quality: Int = 92): File {
    val out = File(context.cacheDir, fileName)
    FileOutputStream(out).use { fos ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos)
        fos.flush()
    }
    return out
}
