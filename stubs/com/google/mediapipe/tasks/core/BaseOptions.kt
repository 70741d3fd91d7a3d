// Stand-in for MediaPipe's BaseOptions: keeps the model path, which the stand-in landmarker ignores.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String?) {

    class Builder {
        private var modelAssetPath: String? = null

        fun setModelAssetPath(path: String) = apply { modelAssetPath = path }

        fun build() = BaseOptions(modelAssetPath)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
