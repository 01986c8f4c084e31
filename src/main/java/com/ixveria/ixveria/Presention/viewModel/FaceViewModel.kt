package com.ixveria.ixveria.Presention.viewModel

import android.graphics.Bitmap

// Mean and variance of luminance, sampled sparsely (every 8th pixel each way).
// Returns mean (0-255) and variance (0-255^2) so the caller can tell
// "not enough light" (mean too low) from a flat/washed-out frame
// (variance too low).
fun bitmapLumaStats(bmp: Bitmap): Pair<Double, Double> {
    val w = bmp.width
    val h = bmp.height
    val step = 8
    val row = IntArray(w)
    var sum = 0.0
    var sumSq = 0.0
    var n = 0
    var y = 0
    while (y < h) {
        bmp.getPixels(row, 0, w, 0, y, w, 1)
        var x = 0
        while (x < w) {
            val p = row[x]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            // Rec. 601 luma weights; the alpha byte is ignored.
            val lum = 0.299 * r + 0.587 * g + 0.114 * b
            sum += lum
            sumSq += lum * lum
            n++
            x += step
        }
        y += step
    }
    // An empty bitmap leaves n at 0, so mean and variance come out NaN.
    val mean = sum / n
    // E[x²] − mean²: samples 100 and 200 give 25000 − 22500 = 2500.
    val variance = (sumSq / n) - (mean * mean)
    return mean to variance
}

// Accepts a crop only if its mean luma is within a usable range and its
// luma variance shows enough tonal detail (rejects flat/washed-out crops).
fun isGoodCropForEmbedding(crop: Bitmap): Boolean {
    val (meanLuma, variance) = bitmapLumaStats(crop)
    // Lower bound rejects too-dark crops, upper bound overexposed ones.
    if (meanLuma !in 50.0..200.0) return false
    // A flat crop can have an acceptable mean but almost no detail.
    if (variance < 250.0) return false
    return true
}
