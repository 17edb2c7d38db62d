/*
 * Tests the spatial filter preview channel. A source is set from an audio file whose media info
 * gives 4000 ms, then transport, effect parameters and state are checked through the replies. Host
 * audio output cannot be observed, so the equalizer and environmental reverb are read by
 * reflection. The lookup goes through MainActivity's bridge field and then the bridge's own
 * fields, so renaming either field breaks these tests.
 */
package com.fh.fh_tpl

import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SpatialFilterPreviewTest : ChannelTestBase() {
    private fun spatial(method: String, arguments: Map<String, Any?>? = null) = call(SPATIAL, method, arguments)

    private fun setSource(): Map<*, *> = spatial("setSource", mapOf("sourcePath" to audioFile().path))

    /** An effect that the bridge made for its player; the host's audio output is not observable. */
    private fun <T> effect(name: String): T {
        val bridge = MainActivity::class.java.getDeclaredField("spatialFilterPreviewBridge")
            .apply { isAccessible = true }.get(activity)
        @Suppress("UNCHECKED_CAST")
        return SpatialFilterPreviewBridge::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(bridge) as T
    }

    /** The equalizer with the band level range that a device reports, in millibels. */
    private fun equalizerWithRange(min: Short, max: Short): Equalizer {
        return effect<Equalizer>("equalizer").apply {
            // This runs after setSource, once the effect exists, and fixes the bounds that the
            // bridge clamps band levels to.
            setParameter(intArrayOf(Equalizer.PARAM_LEVEL_RANGE), shortArrayOf(min, max))
        }
    }

    @Test
    fun transportPlaysSeeksPausesAndStops() {
        assertEquals(true, setSource()["ok"])
        assertEquals(true, spatial("play")["ok"])
        assertEquals(true, spatial("seekTo", mapOf("positionMs" to 1500))["ok"])
        // The looper is idled so the pending seek settles before getState reads the position.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(mapOf("isPlaying" to true, "positionMs" to 1500, "durationMs" to 4000, "available" to true), spatial("getState"))
        assertEquals(true, spatial("pause")["ok"])
        assertEquals(false, spatial("getState")["isPlaying"])
        assertEquals(true, spatial("stop")["ok"])
        assertEquals(true, spatial("dispose")["ok"])
        // Dispose removes the channel handler, so the messenger itself answers notImplemented.
        assertEquals(NOT_IMPLEMENTED, send(SPATIAL, "getState").value)
    }

    @Test
    fun setParamsDrivesEqualizerBandsAndReverb() {
        setSource()
        val equalizer = equalizerWithRange(-1500, 1500)
        val params = mapOf(
            "reverbEnabled" to true, "reverbIntensity" to 0.5, "reverbRoomSize" to 0.5,
            "echoEnabled" to false, "echoDelay" to 0.5, "echoFeedback" to 0.4,
            "eqLow" to 3, "eqMid" to -4.5, "eqHigh" to 6.0,
        )
        assertEquals(true, spatial("setParams", params)["ok"])
        // Decibels times 100 give millibels on bands 0, 2 and 4, so 3 gives 300, -4.5 gives -450
        // and 6.0 gives 600. An Int is accepted as well as a Double.
        assertEquals(listOf<Short>(300, -450, 600), listOf(0, 2, 4).map { equalizer.getBandLevel(it.toShort()) })

        val reverb = effect<EnvironmentalReverb>("environmentalReverb")
        assertTrue(reverb.enabled)
        assertEquals(1900, reverb.decayTime)
        assertEquals((-1500).toShort(), reverb.reverbLevel)
        assertEquals(150, reverb.reflectionsDelay)
        assertEquals((-2000).toShort(), reverb.reflectionsLevel)
    }

    @Test
    fun setParamsClampsAndTurnsReverbOff() {
        setSource()
        val equalizer = equalizerWithRange(-1000, 1000)
        // eqLow 20 dB and eqMid -30 dB are clamped to the range of plus or minus 1000 mB. eqHigh
        // is not sent and becomes 0. Out-of-range intensity and room size are clamped as well.
        spatial("setParams", mapOf("echoEnabled" to true, "reverbIntensity" to 2, "reverbRoomSize" to -1, "eqLow" to 20, "eqMid" to -30))
        assertEquals(listOf<Short>(1000, -1000, 0), listOf(0, 2, 4).map { equalizer.getBandLevel(it.toShort()) })
        val reverb = effect<EnvironmentalReverb>("environmentalReverb")
        assertEquals(400, reverb.decayTime)
        assertEquals(0.toShort(), reverb.reverbLevel)

        // A reverbEnabled that is not a Boolean counts as off.
        spatial("setParams", mapOf("reverbEnabled" to "yes", "echoEnabled" to false))
        assertFalse(reverb.enabled)
    }

    @Test
    fun callsBeforeSourceAndBadSourcesFail() {
        for (method in listOf("play", "pause", "stop", "seekTo")) {
            // Each transport call made before setSource answers ok false with the same fixed
            // message, not a channel error.
            assertEquals(mapOf("ok" to false, "message" to "播放器未初始化"), spatial(method))
        }
        // setParams needs no source and still answers ok.
        assertEquals(true, spatial("setParams", mapOf("reverbEnabled" to true))["ok"])
        // An empty path fails, and so does a path to a missing file; either way the player stays
        // unavailable.
        assertEquals(false, spatial("setSource", mapOf("sourcePath" to ""))["ok"])
        assertEquals(false, spatial("setSource", mapOf("sourcePath" to activity.filesDir.path + "/none.mp3"))["ok"])
        assertEquals(false, spatial("getState")["available"])
    }

    @Test
    fun stopThenPlayRestarts() {
        setSource()
        spatial("play")
        spatial("stop")
        // After stop, play answers ok and the player is playing again.
        assertEquals(true, spatial("play")["ok"])
        assertEquals(true, spatial("getState")["isPlaying"])
    }
}
