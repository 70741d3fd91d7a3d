// Stand-in for MediaPipe's RunningMode: one still image a call.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
