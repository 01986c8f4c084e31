// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow.lite), whose runtime is Android native code.
// It does not run the model graph: run() reads the float32 input tensor as a square RGB image (NHWC), averages it
// over a 16x16 grid of cells, centres the cell values and projects them with a fixed pseudo-random +-1 matrix
// seeded from the model bytes. The same input gives the same vector, similar images give close vectors
// (cosine), images with different colour layouts give different ones.
package org.tensorflow.lite

import java.nio.ByteBuffer
import kotlin.math.sqrt

/**
 * Any ByteBuffer is accepted and only hashed, whereas TensorFlow Lite requires a direct or mapped
 * buffer holding a valid model.
 */
class Interpreter(model: ByteBuffer) : AutoCloseable {
    private val seed: Long = model.duplicate().let { b ->
        b.rewind()
        var h = 1125899906842597L
        while (b.hasRemaining()) h = 31 * h + b.get()
        h
    }

    /** input: a float32 ByteBuffer [1, S, S, 3]; output: Array(1) { FloatArray(n) }, filled with n values. */
    fun run(input: Any, output: Any) {
        val src = input as ByteBuffer
        val fb = src.duplicate().order(src.order()).apply { rewind() }.asFloatBuffer()
        val side = sqrt(fb.remaining() / 3.0).toInt()
        require(side > 0 && side * side * 3 == fb.remaining()) { "input is not a square RGB float tensor" }
        val cells = FloatArray(GRID * GRID * 3)
        val counts = IntArray(GRID * GRID)
        for (y in 0 until side) for (x in 0 until side) {
            val c = (y * GRID / side) * GRID + x * GRID / side
            counts[c]++
            for (ch in 0 until 3) cells[c * 3 + ch] += fb.get((y * side + x) * 3 + ch)
        }
        for (i in cells.indices) cells[i] /= counts[i / 3].coerceAtLeast(1)
        val mean = cells.average().toFloat()
        for (i in cells.indices) cells[i] -= mean
        val out = (output as Array<*>)[0] as FloatArray
        for (j in out.indices) {
            var acc = 0f
            for (i in cells.indices) acc += if (sign(j, i)) cells[i] else -cells[i]
            out[j] = acc / sqrt(cells.size.toFloat())
        }
    }

    private fun sign(j: Int, i: Int): Boolean {
        var z = seed xor (j.toLong() * -7046029254386353131L + i)
        z = (z xor (z ushr 33)) * -49064778989728563L
        z = (z xor (z ushr 33)) * -4265267296055464877L
        return (z xor (z ushr 33)) and 1L == 0L
    }

    /**
     * Closing does nothing here, whereas TensorFlow Lite's Interpreter frees its native resources.
     */
    override fun close() {}

    private companion object {
        const val GRID = 16
    }
}
