/*
 * Tests the spectrum analyzer channel. A source is set, capture frames are placed in the shadowed
 * Visualizer, and getSpectrumBands turns them into normalized band levels. Both frames are cleared
 * before each test, so capture fails unless a test sets one. FFT is tried first and waveform next.
 * When neither is set, the reply is ok false with zeros.
 */
package com.fh.fh_tpl

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import kotlin.math.ln

class SpectrumAnalyzerTest : ChannelTestBase() {
    @Before
    fun noCapture() {
        CaptureVisualizerShadow.fftFrame = null
        CaptureVisualizerShadow.waveformFrame = null
    }

    private fun spectrum(method: String, arguments: Map<String, Any?>? = null) = call(SPECTRUM, method, arguments)

    private fun setSource() = spectrum("setSource", mapOf("sourcePath" to audioFile().path))

    @Suppress("UNCHECKED_CAST")
    private fun bands(bandCount: Int? = null): List<Double> {
        val reply = spectrum("getSpectrumBands", mapOf("bandCount" to bandCount))
        assertEquals(true, reply["ok"])
        return reply["bands"] as List<Double>
    }

    /** An FFT frame as the Visualizer lays it out: DC and Nyquist first, then (re, im) per bin. */
    private fun fftFrame(bins: IntRange, re: Int, im: Int) = ByteArray(1024).also { frame ->
        frame[0] = 127
        frame[1] = 127
        for (bin in bins) {
            frame[2 + 2 * bin] = re.toByte()
            frame[3 + 2 * bin] = im.toByte()
        }
    }

    @Test
    fun transportPlaysSeeksAndPauses() {
        assertEquals(true, setSource()["ok"])
        assertEquals(true, spectrum("play")["ok"])
        assertEquals(true, spectrum("seekTo", mapOf("positionMs" to 1000))["ok"])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("available" to true, "isPlaying" to true, "positionMs" to 1000, "durationMs" to 4000), spectrum("getState"))
        assertEquals(true, spectrum("pause")["ok"])
        assertEquals(false, spectrum("getState")["isPlaying"])
        assertEquals(true, spectrum("dispose")["ok"])
        assertEquals(NOT_IMPLEMENTED, send(SPECTRUM, "getState").value)
    }

    @Test
    fun fftGivesTwentyFourNormalizedBands() {
        setSource()
        spectrum("play")
        CaptureVisualizerShadow.fftFrame = fftFrame(0..510, re = 30, im = 40)
        val bands = bands()
        assertEquals(24, bands.size)
        // Every bin's magnitude is 50; the DC pair is left out. Low and high thirds are lifted.
        val level = ln(51.0) / ln(171.0)
        assertEquals(level * 1.08, bands[0], 1e-9)
        assertEquals(level, bands[10], 1e-9)
        assertEquals(level * 1.12, bands[20], 1e-9)
    }

    @Test
    fun fftBinsAreBucketedIntoTheirBand() {
        setSource()
        // 512 magnitudes over 24 bands: band 5 averages bins 106 to 127.
        CaptureVisualizerShadow.fftFrame = fftFrame(106..127, re = -120, im = 0)
        val bands = bands()
        // Magnitude 120 gives ln(121)/ln(171), which is lifted by 1.08 as a low band and capped at
        // 1.0. Every other band has only zero bins and reads 0.
        assertEquals(minOf(1.0, ln(121.0) / ln(171.0) * 1.08), bands[5], 1e-9)
        assertEquals(List(23) { 0.0 }, bands.filterIndexed { band, _ -> band != 5 })
    }

    @Test
    fun waveformStandsInWhenFftFailsAndBothFailingGivesZeros() {
        setSource()
        CaptureVisualizerShadow.waveformFrame = ByteArray(1024) { -64 }
        // With no FFT set, waveform bytes of -64 are used on their own scale, ln(65)/ln(91),
        // checked at band 8 of 16.
        assertEquals(ln(65.0) / ln(91.0), bands(16)[8], 1e-9)

        CaptureVisualizerShadow.waveformFrame = null
        assertEquals(mapOf("ok" to false, "bands" to List(16) { 0.0 }), spectrum("getSpectrumBands", mapOf("bandCount" to 16)))
    }

    @Test
    fun bandCountIsClampedAndNoPlayerGivesZeros() {
        // With no player, bandCount 3 is raised to 8 and the reply is eight zeros with ok false.
        // Below, 100 is lowered to 64.
        assertEquals(mapOf("ok" to false, "bands" to List(8) { 0.0 }), spectrum("getSpectrumBands", mapOf("bandCount" to 3)))
        setSource()
        CaptureVisualizerShadow.fftFrame = fftFrame(0..10, re = 5, im = 5)
        assertEquals(64, bands(100).size)
    }
}
