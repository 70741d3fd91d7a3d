// Stand-in for MediaPipe's image classes (MediaPipe is not served by any registry reached here):
// an MPImage holds the Bitmap it was built from.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
