// Stand-in for ML Kit face detection (com.google.mlkit.vision.face): a plain detector working on the frame's pixels.
// - Background: per-channel median colour of the frame's border. A face is a connected blob of pixels that differ
//   from it (each separate blob is a separate face, blobs under 1 % of the frame are ignored) with at least one
//   dark spot (luma 50 below the blob's median colour) in its eye band, 15-50 % of the box height.
// - Box: the blob's bounding box, in the pixel coordinates of the frame turned upright (InputImage.rotationDegrees).
// - Landmarks (LANDMARK_MODE_ALL): LEFT_EYE / RIGHT_EYE = centres of the two largest dark spots of the eye band,
//   LEFT_EYE being the one on the image's left; NOSE_BASE = lowest point of the dark spots 50-66 % down (else
//   estimated under the eyes); MOUTH_BOTTOM = lowest point of the dark spots 66-95 % down.
// - Eye-open probability (CLASSIFICATION_MODE_ALL): from the eye spot's height/width, 1 for a round spot, 0 for a line.
// - Euler angles in degrees. Y = asin(d), d = horizontal offset of the dark features' centre from the blob's centre
//   in half box widths: Y > 0 when the eyes/nose/mouth sit right of centre in the image, Y < 0 when left
//   (features shifted by 0.35 of the half width give about 20 degrees). X = asin((0.4 - e) / 0.6), e = eye height
//   in the box (0..1), X > 0 when the eyes sit high. Z = tilt of the eye line, > 0 counter-clockwise in the image.
// - trackingId (enableTracking): kept while a face's box centre stays inside its box of the previous frame.
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2

/**
 * Only the options overload of getClient exists here, while ML Kit also offers a no-argument
 * getClient with default options.
 */
object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = PixelFaceDetector(options)
}

interface FaceDetector : Closeable {
    fun process(image: InputImage): Task<List<Face>>
    override fun close()
}

class FaceDetectorOptions private constructor(
    internal val performanceMode: Int,
    internal val landmarkMode: Int,
    internal val classificationMode: Int,
    internal val tracking: Boolean
) {
    /**
     * This builder lacks ML Kit's setContourMode, setMinFaceSize and setExecutor, so contours and
     * the minimum face size cannot be configured.
     */
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = LANDMARK_MODE_NONE
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var tracking = false

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun enableTracking() = apply { tracking = true }
        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, classificationMode, tracking)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}

internal class PixelFaceDetector(private val o: FaceDetectorOptions) : FaceDetector {
    private var tracks = emptyList<Face>()
    private var nextId = 1

    @Synchronized
    override fun process(image: InputImage): Task<List<Face>> = try {
        Tasks.forResult(detect(image).also { if (o.tracking) tracks = it })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /**
     * Closing does nothing here and the detector keeps working afterwards, unlike ML Kit, which
     * releases the detector's resources on close.
     */
    override fun close() {}

    private fun detect(img: InputImage): List<Face> {
        val w = img.uprightWidth
        val h = img.uprightHeight
        val s = maxOf(1, maxOf(w, h) / if (o.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE) 240 else 160)
        val gw = w / s
        val gh = h / s
        if (gw < 8 || gh < 8) return emptyList()
        fun at(x: Int, y: Int) = img.uprightPixels[y * s * w + x * s]
        val bg = median((0 until gw).flatMap { listOf(at(it, 0), at(it, gh - 1)) } + (0 until gh).flatMap { listOf(at(0, it), at(gw - 1, it)) })
        val fg = BooleanArray(gw * gh) { differs(at(it % gw, it / gw), bg) }
        val seen = BooleanArray(fg.size)
        val queue = IntArray(fg.size)
        val used = HashSet<Int>()
        val faces = ArrayList<Face>()
        for (start in fg.indices) {
            if (!fg[start] || seen[start]) continue
            var head = 0
            var tail = 0
            queue[tail++] = start
            seen[start] = true
            var x0 = gw; var y0 = gh; var x1 = 0; var y1 = 0
            while (head < tail) {
                val i = queue[head++]
                val x = i % gw
                val y = i / gw
                x0 = minOf(x0, x); x1 = maxOf(x1, x); y0 = minOf(y0, y); y1 = maxOf(y1, y)
                for (n in intArrayOf(if (x > 0) i - 1 else -1, if (x < gw - 1) i + 1 else -1, i - gw, i + gw)) {
                    if (n in fg.indices && fg[n] && !seen[n]) { seen[n] = true; queue[tail++] = n }
                }
            }
            // Blobs under 1 % of the sampled grid are always dropped, a fixed limit, whereas ML
            // Kit uses a settable minimum face size relative to the image width.
            if (tail * 100 < fg.size) continue
            analyse(img, bg, Rect(x0 * s, y0 * s, minOf(w, (x1 + 1) * s), minOf(h, (y1 + 1) * s)), used)?.let { faces += it }
        }
        return faces
    }

    private fun analyse(img: InputImage, bg: Int, box: Rect, used: MutableSet<Int>): Face? {
        val w = img.uprightWidth
        val px = img.uprightPixels
        val bw = box.width()
        val bh = box.height()
        // Each row's span of blob pixels; the face colour is the median over the spans.
        val lo = IntArray(bh)
        val hi = IntArray(bh)
        val skin = ArrayList<Int>()
        for (r in 0 until bh) {
            val row = (box.top + r) * w
            var a = box.left
            var b = box.right - 1
            while (a < b && !differs(px[row + a], bg)) a++
            while (b > a && !differs(px[row + b], bg)) b--
            lo[r] = a; hi[r] = b
            if (r % 3 == 0) for (x in a..b step 3) if (differs(px[row + x], bg)) skin += px[row + x]
        }
        if (skin.isEmpty()) return null
        val dark = luma(median(skin)) - 50
        val margin = maxOf(2, bw / 16)
        // Dark pixels (as y * w + x) of the eye, nose and mouth bands.
        val spots = listOf(0.15f to 0.5f, 0.5f to 0.66f, 0.66f to 0.95f).map { (from, to) ->
            val list = ArrayList<Int>()
            for (r in (from * bh).toInt() until (to * bh).toInt()) {
                val row = (box.top + r) * w
                for (x in lo[r] + margin..hi[r] - margin) if (luma(px[row + x]) < dark) list += row + x
            }
            list
        }
        // Eye spots: runs of adjacent columns holding dark pixels, the two largest kept.
        val runs = ArrayList<MutableList<Int>>()
        var lastCol = -10
        for ((col, pts) in spots[0].groupBy { it % w }.toSortedMap()) {
            if (col - lastCol > 2) runs += ArrayList<Int>()
            runs.last() += pts
            lastCol = col
        }
        val eyes = runs.filter { it.size >= 3 }.sortedByDescending { it.size }.take(2).sortedBy { it.first() % w }
        if (eyes.isEmpty()) return null

        fun centre(p: List<Int>) = PointF(p.map { it % w }.average().toFloat(), p.map { it / w }.average().toFloat())
        fun lowest(p: List<Int>) = PointF(p.map { it % w }.average().toFloat(), p.maxOf { it / w }.toFloat())
        fun openness(p: List<Int>?): Float? = p?.let {
            val ratio = (it.maxOf { i -> i / w } - it.minOf { i -> i / w } + 1f) / (it.maxOf { i -> i % w } - it.minOf { i -> i % w } + 1f)
            ((ratio - 0.2f) / 0.4f).coerceIn(0f, 1f)
        }
        fun deg(rad: Float) = Math.toDegrees(rad.toDouble()).toFloat()

        val cx = (0 until bh).map { (lo[it] + hi[it]) / 2f }.average().toFloat()
        val left = eyes.firstOrNull { eyes.size == 2 || centre(it).x < cx }
        val right = eyes.lastOrNull { eyes.size == 2 || centre(it).x >= cx }
        val eyeCentres = eyes.map(::centre)
        val eyeMid = PointF(eyeCentres.map { it.x }.average().toFloat(), eyeCentres.map { it.y }.average().toFloat())
        val fx = spots.flatten().map { it % w }.average().toFloat()
        val yaw = deg(asin(((fx - cx) / (bw / 2f)).coerceIn(-1f, 1f)))
        val pitch = deg(asin(((0.4f - (eyeMid.y - box.top) / bh) / 0.6f).coerceIn(-1f, 1f)))
        val roll = if (eyes.size == 2) eyeCentres.let { (a, b) -> -deg(atan2(b.y - a.y, b.x - a.x)) } else 0f

        val marks = ArrayList<FaceLandmark>()
        if (o.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL) {
            left?.let { marks += FaceLandmark(FaceLandmark.LEFT_EYE, centre(it)) }
            right?.let { marks += FaceLandmark(FaceLandmark.RIGHT_EYE, centre(it)) }
            marks += FaceLandmark(FaceLandmark.NOSE_BASE, if (spots[1].isNotEmpty()) lowest(spots[1]) else PointF(eyeMid.x, box.top + 0.62f * bh))
            if (spots[2].isNotEmpty()) marks += FaceLandmark(FaceLandmark.MOUTH_BOTTOM, lowest(spots[2]))
        }
        val classify = o.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
        val id = if (!o.tracking) null else {
            (tracks.firstOrNull { it.trackingId!! !in used && it.boundingBox.contains(box.centerX(), box.centerY()) }?.trackingId ?: nextId++)
                .also { used += it }
        }
        return Face(box, id, pitch, yaw, roll, if (classify) openness(left) else null, if (classify) openness(right) else null, marks)
    }

    private fun luma(c: Int) = (299 * (c shr 16 and 255) + 587 * (c shr 8 and 255) + 114 * (c and 255)) / 1000

    private fun differs(c: Int, bg: Int) =
        abs((c shr 16 and 255) - (bg shr 16 and 255)) + abs((c shr 8 and 255) - (bg shr 8 and 255)) + abs((c and 255) - (bg and 255)) > 60

    private fun median(colors: List<Int>): Int {
        fun ch(shift: Int) = colors.map { it shr shift and 255 }.sorted()[colors.size / 2]
        return (0xFF shl 24) or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
    }
}
