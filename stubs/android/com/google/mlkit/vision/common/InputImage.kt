// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): holds the frame's ARGB pixels for the
// face-detector stand-in. Width and height are the frame's own (unrotated) ones; as in ML Kit, faces are found
// in the frame turned clockwise by rotationDegrees, so detected boxes are in upright coordinates.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image

/**
 * Any rotationDegrees is accepted here. ML Kit throws IllegalArgumentException unless
 * rotationDegrees is 0, 90, 180 or 270.
 */
class InputImage private constructor(
    val width: Int,
    val height: Int,
    val rotationDegrees: Int,
    internal val pixels: IntArray
) {
    internal val uprightWidth = if (rotationDegrees % 180 == 0) width else height
    internal val uprightHeight = if (rotationDegrees % 180 == 0) height else width
    internal val uprightPixels: IntArray by lazy {
        IntArray(pixels.size) { i ->
            val x = i % uprightWidth
            val y = i / uprightWidth
            when (rotationDegrees % 360) {
                90 -> pixels[(height - 1 - x) * width + y]
                180 -> pixels[(height - 1 - y) * width + width - 1 - x]
                270 -> pixels[x * width + width - 1 - y]
                else -> pixels[i]
            }
        }
    }

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val w = bitmap.width
            val h = bitmap.height
            val px = IntArray(w * h)
            bitmap.getPixels(px, 0, w, 0, 0, w, h)
            return InputImage(w, h, rotationDegrees, px)
        }

        /** YUV_420_888 (camera frames) or a single RGBA_8888 plane. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val w = image.width
            val h = image.height
            val planes = image.planes
            val px = IntArray(w * h)
            fun at(i: Int, cx: Int, cy: Int, k: Int = 0) = planes[i].run { buffer.get(cy * rowStride + cx * pixelStride + k).toInt() and 0xFF }
            for (y in 0 until h) for (x in 0 until w) {
                px[y * w + x] = if (image.format == ImageFormat.YUV_420_888) {
                    val l = at(0, x, y)
                    val u = at(1, x / 2, y / 2) - 128
                    val v = at(2, x / 2, y / 2) - 128
                    rgb(l + 1.402f * v, l - 0.344f * u - 0.714f * v, l + 1.772f * u)
                } else {
                    rgb(at(0, x, y).toFloat(), at(0, x, y, 1).toFloat(), at(0, x, y, 2).toFloat())
                }
            }
            return InputImage(w, h, rotationDegrees, px)
        }

        private fun rgb(r: Float, g: Float, b: Float): Int =
            (0xFF shl 24) or (r.toInt().coerceIn(0, 255) shl 16) or (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)
    }
}
