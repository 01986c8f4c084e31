/*
 * Runs a TensorFlow Lite model on face bitmaps and returns a unit-length vector of 128 floats. The
 * model bytes are copied from assets into a direct buffer once, at construction, and a single
 * Interpreter serves every call. embed is synchronized, so concurrent callers use that interpreter
 * one at a time.
 */
package com.ixveria.ixveria.util

import android.content.Context
import android.graphics.Bitmap
import com.ixveria.ixveria.core.InferenceConfig
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt
import org.tensorflow.lite.Interpreter

/**
 * Face embedding with the ArcFace model from assets: the face crop is scaled to 112×112, each RGB
 * value becomes (v - NORM_MEAN) / NORM_STD, and the model's output is returned L2-normalised, so
 * cosineSimilarity of two results is their dot product.
 */
class ArcFaceEmbedder(
    context: Context,
    modelName: String = "mobilenet_arcface_optimized.tflite"
) {
    private val inputSize = 112
    private val embeddingSize = 128

    private val interpreter: Interpreter = Interpreter(
        context.assets.open(modelName).use { stream ->
            val bytes = stream.readBytes()
            // The Interpreter reads the model from this buffer; rewind resets the position to zero
            // after put advanced it.
            ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).put(bytes).apply { rewind() }
        }
    )

    @Synchronized
    fun embed(bitmap: Bitmap): FloatArray {
        val scaled = Bitmap.createScaledBitmap(bitmap, inputSize, inputSize, true)
        val pixels = IntArray(inputSize * inputSize)
        scaled.getPixels(pixels, 0, inputSize, 0, 0, inputSize, inputSize)

        // 4 bytes per float and 3 channels per pixel give 112×112×3×4 = 150,528 bytes, filled
        // pixel by pixel in R, G, B order.
        val input = ByteBuffer.allocateDirect(4 * pixels.size * 3).order(ByteOrder.nativeOrder())
        for (p in pixels) {
            // Bits 16–23 of an ARGB int are red, 8–15 green and 0–7 blue; alpha is discarded.
            input.putFloat(((p shr 16 and 0xFF) - InferenceConfig.NORM_MEAN) / InferenceConfig.NORM_STD)
            input.putFloat(((p shr 8 and 0xFF) - InferenceConfig.NORM_MEAN) / InferenceConfig.NORM_STD)
            input.putFloat(((p and 0xFF) - InferenceConfig.NORM_MEAN) / InferenceConfig.NORM_STD)
        }
        input.rewind()

        val output = Array(1) { FloatArray(embeddingSize) }
        interpreter.run(input, output)

        val v = output[0]
        // The 1e-12 floor avoids a division by zero on an all-zero output. Example: [3, 4] has
        // norm 5 and becomes [0.6, 0.8].
        val norm = sqrt(v.fold(0f) { acc, x -> acc + x * x }).coerceAtLeast(1e-12f)
        return FloatArray(v.size) { v[it] / norm }
    }
}
