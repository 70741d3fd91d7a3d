// Stand-in for MediaPipe's pose landmarker, which no registry reached here serves. It needs no
// model: the figure is the bounding box of the image's dark pixels, and its one pose lays the 33
// landmarks along the box's longer side, head and shoulders at the top (or left) end, hips in the
// middle and ankles at the far end. A tall figure so reads upright and a wide one lying.
package com.google.mediapipe.tasks.vision.poselandmarker

import android.content.Context
import android.graphics.Color
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode

class PoseLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
    fun landmarks(): List<List<NormalizedLandmark>> = landmarks
}

class PoseLandmarker private constructor() {

    class PoseLandmarkerOptions private constructor() {
        class Builder {
            fun setBaseOptions(options: BaseOptions) = this

            fun setRunningMode(mode: RunningMode) = this

            fun setNumPoses(count: Int) = this

            fun build() = PoseLandmarkerOptions()
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: PoseLandmarkerOptions) = PoseLandmarker()
    }

    fun detect(image: MPImage): PoseLandmarkerResult {
        val bitmap = image.bitmap
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        var left = width
        var top = height
        var right = -1
        var bottom = -1
        for (y in 0 until height) {
            for (x in 0 until width) {
                val p = pixels[y * width + x]
                if (Color.red(p) + Color.green(p) + Color.blue(p) < 3 * 128) {
                    left = minOf(left, x)
                    right = maxOf(right, x)
                    top = minOf(top, y)
                    bottom = maxOf(bottom, y)
                }
            }
        }
        if (right < 0) return PoseLandmarkerResult(emptyList())
        val x0 = left.toFloat() / width
        val x1 = (right + 1f) / width
        val y0 = top.toFloat() / height
        val y1 = (bottom + 1f) / height
        val tall = y1 - y0 >= x1 - x0
        val pose = List(33) { index ->
            // Where along the body the landmark lies: 0 head and shoulders, 0.5 hips, 1 feet.
            val t = when {
                index < 23 -> 0f
                index < 27 -> 0.5f
                else -> 1f
            }
            if (tall) NormalizedLandmark((x0 + x1) / 2, y0 + t * (y1 - y0))
            else NormalizedLandmark(x0 + t * (x1 - x0), (y0 + y1) / 2)
        }
        return PoseLandmarkerResult(listOf(pose))
    }

    fun close() {}
}
