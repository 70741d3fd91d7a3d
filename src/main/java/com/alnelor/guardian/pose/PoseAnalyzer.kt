/*
 * Classifies one person's posture in each camera bitmap from MediaPipe pose landmarks, and reports
 * a fall when lying follows standing. init must succeed before processBitmap does anything. Each
 * frame then goes processBitmap → analyzeResult → updateState. updateState keeps the current state
 * and the timers across calls, calls onStateChange on each transition and calls onFallDetected
 * once per confirmed fall.
 */
package com.alnelor.guardian.pose

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult
import kotlin.math.abs

/**
 * 2D Pose Estimation using MediaPipe.
 * Detects body orientation from torso landmarks.
 */
class PoseAnalyzer(
    private val context: Context,
    private val onFallDetected: () -> Unit,
    private val onStateChange: (PoseState) -> Unit
) {
    companion object {
        private const val TAG = "PoseAnalyzer"
        private const val FALL_CONFIRM_DURATION_MS = 5000L  // lying for 5s = fall
        private const val ASPECT_RATIO_THRESHOLD = 0.6f     // > 0.6 = lying down
    }

    enum class PoseState { STANDING, SITTING, LYING_DOWN, UNKNOWN }

    private var poseLandmarker: PoseLandmarker? = null
    private var currentState = PoseState.UNKNOWN
    private var lyingStartTime = 0L
    private var lastStandingTime = 0L
    /**
     * Set true on entering STANDING and cleared only when a fall fires, so it means "has stood
     * since the last reported fall" rather than a time window.
     */
    private var wasStandingRecently = false

    fun init(): Boolean {
        return try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath("pose_landmarker.task")
                .build()

            // IMAGE mode makes detect a blocking call on a single bitmap, and setNumPoses(1)
            // limits results to one person.
            val options = PoseLandmarker.PoseLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.IMAGE)
                .setNumPoses(1)
                .build()

            poseLandmarker = PoseLandmarker.createFromOptions(context, options)
            Log.i(TAG, "✅ PoseLandmarker initialized")
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to init PoseLandmarker", e)
            poseLandmarker = null
            false
        }
    }

    /**
     * Analyze a camera frame bitmap for pose.
     */
    fun processBitmap(bitmap: Bitmap) {
        // Frames are dropped without logging until init has succeeded, and after it fails.
        val landmarker = poseLandmarker ?: return

        try {
            val mpImage = BitmapImageBuilder(bitmap).build()
            val result: PoseLandmarkerResult? = landmarker.detect(mpImage)
            if (result != null) {
                analyzeResult(result)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Detection error", e)
        }
    }

    private fun analyzeResult(result: PoseLandmarkerResult) {
        if (result.landmarks().isEmpty()) {
            updateState(PoseState.UNKNOWN)
            return
        }

        val landmarks = result.landmarks()[0]
        if (landmarks.size < 25) {
            updateState(PoseState.UNKNOWN)
            return
        }

        // Key landmark indices
        val leftShoulder = landmarks[11]
        val rightShoulder = landmarks[12]
        val leftHip = landmarks[23]
        val rightHip = landmarks[24]
        val leftAnkle = landmarks[27]
        val rightAnkle = landmarks[28]

        // Calculate torso vertical extent vs horizontal extent
        val shoulderY = (leftShoulder.y() + rightShoulder.y()) / 2f
        // Landmark coordinates are normalized to the image, so the thresholds below are fractions
        // of frame width and height.
        val shoulderX = (leftShoulder.x() + rightShoulder.x()) / 2f
        val hipY = (leftHip.y() + rightHip.y()) / 2f
        val hipX = (leftHip.x() + rightHip.x()) / 2f
        val ankleY = (leftAnkle.y() + rightAnkle.y()) / 2f

        val torsoHeight = abs(shoulderY - hipY)
        val torsoWidth = abs(shoulderX - hipX)
        // Ratio of the horizontal to the vertical shoulder-to-hip offset. Shoulders at (0.5, 0.3)
        // and hips at (0.52, 0.6) give 0.02 / 0.3 ≈ 0.07, which is upright. A vertical span of
        // 0.05 or less forces the ratio to 2, which always yields LYING_DOWN.
        val aspectRatio = if (torsoHeight > 0.05f) torsoWidth / torsoHeight else 2f

        // Determine state
        val newState = when {
            aspectRatio > ASPECT_RATIO_THRESHOLD -> PoseState.LYING_DOWN
            // Image y grows downward, so ankleY > hipY means the ankles are below the hips. With
            // torsoHeight 0.3, hips at 0.6 and ankles at 0.9, the result is STANDING; an upright
            // torso of height 0.12 gives SITTING.
            torsoHeight > 0.15f && ankleY > hipY -> PoseState.STANDING
            torsoHeight > 0.08f -> PoseState.SITTING
            else -> PoseState.LYING_DOWN  // flat = lying
        }

        updateState(newState)
    }

    private fun updateState(newState: PoseState) {
        val now = System.currentTimeMillis()

        if (newState == PoseState.STANDING) {
            // Refreshed on every standing frame, not only on transitions, so the 30 s window
            // counts from the last moment upright.
            lastStandingTime = now
        }

        if (newState != currentState) {
            Log.d(TAG, "State change: $currentState → $newState")

            if (newState == PoseState.STANDING) {
                wasStandingRecently = true
            }

            // The lying timer starts on the first lying frame; any other state zeroes it, which
            // disables the fall check below.
            if (newState == PoseState.LYING_DOWN && currentState != PoseState.LYING_DOWN) {
                lyingStartTime = now
            }

            if (newState != PoseState.LYING_DOWN) {
                lyingStartTime = 0
            }

            currentState = newState
            onStateChange(newState)
        }

        // Fall check: lying for too long AND was standing recently
        if (currentState == PoseState.LYING_DOWN && lyingStartTime > 0) {
            val lyingDuration = now - lyingStartTime
            // lastStandingTime is the last standing frame, so a long stand before the fall counts.
            val timeSinceStanding = now - lastStandingTime

            if (lyingDuration >= FALL_CONFIRM_DURATION_MS &&
                timeSinceStanding < 30_000 &&
                wasStandingRecently) {

                Log.w(TAG, "⚠️ FALL DETECTED! Lying for ${lyingDuration}ms after standing ${timeSinceStanding}ms ago")
                // Clearing both values stops repeat callbacks until the person stands and lies
                // down again.
                wasStandingRecently = false
                lyingStartTime = 0
                onFallDetected()
            }
        }
    }

    fun close() {
        poseLandmarker?.close()
    }
}
