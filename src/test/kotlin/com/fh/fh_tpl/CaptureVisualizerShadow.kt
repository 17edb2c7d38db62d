// Stand-in for the device's audio capture: a Robolectric shadow of Visualizer. Robolectric leaves
// the native getCaptureSizeRange() unshadowed (null), so no visualizer could attach; this gives the
// range a device gives and hands back the FFT or waveform frame that a test or the example sets
// (none set: the capture fails, as on a device that refuses it).
package com.fh.fh_tpl

import android.media.audiofx.Visualizer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVisualizer

@Implements(Visualizer::class)
class CaptureVisualizerShadow : ShadowVisualizer() {
    init {
        setSource(object : VisualizerSource {
            override fun getFft(fft: ByteArray) = copyFrame(fftFrame, fft)
            override fun getWaveForm(waveform: ByteArray) = copyFrame(waveformFrame, waveform)
        })
    }

    companion object {
        var fftFrame: ByteArray? = null
        var waveformFrame: ByteArray? = null

        @JvmStatic
        @Implementation
        fun getCaptureSizeRange(): IntArray = intArrayOf(128, 1024)

        private fun copyFrame(frame: ByteArray?, into: ByteArray): Int {
            frame ?: return Visualizer.ERROR
            frame.copyInto(into, endIndex = minOf(frame.size, into.size))
            return Visualizer.SUCCESS
        }
    }
}
