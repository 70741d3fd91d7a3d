/*
 * Feeds PoseAnalyzer synthetic frames, each a black rectangle on white, while moving Robolectric's
 * clock forward, and counts fall callbacks and records the states it reports. The tests expect a
 * tall rectangle to read as STANDING and a wide one as LYING_DOWN.
 */
package com.alnelor.guardian

import android.graphics.Bitmap
import android.graphics.Color
import com.alnelor.guardian.pose.PoseAnalyzer
import com.alnelor.guardian.pose.PoseAnalyzer.PoseState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
// Instrumented, PoseAnalyzer reads System.currentTimeMillis from Robolectric's clock.
@Config(instrumentedPackages = ["com.alnelor.guardian.pose"])
class PoseAnalyzerTest {
    private var falls = 0
    private val states = mutableListOf<PoseState>()
    private val analyzer = PoseAnalyzer(RuntimeEnvironment.getApplication(), { falls++ }, { states += it })
        .also { it.init() }

    /** A white 100x100 frame with a black figure of the given size. */
    private fun frame(width: Int, height: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        // Fills a width-by-height block from (10, 10); a width or height of 0 draws nothing and
        // leaves the frame all white.
        bitmap.setPixels(IntArray(width * height) { Color.BLACK }, 0, width, 10, 10, width, height)
        return bitmap
    }

    /** One frame a second for this many seconds. */
    private fun hold(width: Int, height: Int, seconds: Int) = repeat(seconds + 1) {
        analyzer.processBitmap(frame(width, height))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    }

    private fun lyingFor(seconds: Int) = hold(80, 20, seconds)

    @Test
    fun standingLongThenLyingFiveSecondsFiresOnce() {
        hold(20, 80, 40)
        lyingFor(4)
        // Four seconds of lying is not yet enough.
        assertEquals(0, falls)
        lyingFor(10)
        // Ten more seconds give exactly one fall, not one per frame.
        assertEquals(1, falls)
        // One entry per change, not one per frame.
        assertEquals(listOf(PoseState.STANDING, PoseState.LYING_DOWN), states)
    }

    @Test
    fun lyingWithoutStandingFiresNothingAndBlankIsUnknown() {
        lyingFor(10)
        // Lying with no standing before it raises no fall.
        assertEquals(0, falls)
        analyzer.processBitmap(frame(0, 0))
        assertEquals(listOf(PoseState.LYING_DOWN, PoseState.UNKNOWN), states)
    }
}
