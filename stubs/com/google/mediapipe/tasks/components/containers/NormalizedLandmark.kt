// Stand-in for MediaPipe's NormalizedLandmark: a point in image coordinates from 0 to 1.
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float) {
    fun x(): Float = x

    fun y(): Float = y
}
