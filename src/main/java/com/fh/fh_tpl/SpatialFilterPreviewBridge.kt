/*
 * Previews a local audio file for Flutter through a method channel, playing it with a native
 * MediaPlayer and applying an equalizer and environmental reverb to it. Calls arrive in
 * onMethodCall. setSource builds and prepares the player and attaches the effects to its audio
 * session. setParams then maps the values sent from Dart onto equalizer band levels and reverb
 * settings. The player and both effects are shared mutable state, so setSource has to run before
 * playback calls or effect changes do anything.
 */
package com.fh.fh_tpl

import android.app.Activity
import android.media.MediaPlayer
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class SpatialFilterPreviewBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {

    companion object {
        private const val CHANNEL_NAME = "plugins.fanghe.top/spatial_filter_preview"
    }

    /**
     * The handler is registered as soon as the object is built, so calls can arrive right away;
     * dispose removes it again.
     */
    private val channel = MethodChannel(messenger, CHANNEL_NAME).also {
        it.setMethodCallHandler(this)
    }

    private var mediaPlayer: MediaPlayer? = null
    /**
     * The equalizer and reverb are bound to the current player's audio session and stay null when
     * the device cannot create them.
     */
    private var equalizer: Equalizer? = null
    private var environmentalReverb: EnvironmentalReverb? = null

    /**
     * Failures are sent back as a success map with ok set to false rather than as channel errors;
     * getState instead answers with a state map.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "setSource" -> {
                    val sourcePath = call.argument<String>("sourcePath")
                    // A missing or blank path is rejected here and leaves the current player
                    // untouched.
                    if (sourcePath.isNullOrBlank()) {
                        result.success(failed("源文件路径无效"))
                        return
                    }
                    setSource(sourcePath)
                    result.success(ok())
                }

                "setParams" -> {
                    applyParams(call)
                    result.success(ok())
                }

                "play" -> {
                    val player = mediaPlayer
                    if (player == null) {
                        result.success(failed("播放器未初始化"))
                        return
                    }
                    player.start()
                    result.success(ok())
                }

                "pause" -> {
                    val player = mediaPlayer
                    if (player == null) {
                        result.success(failed("播放器未初始化"))
                        return
                    }
                    player.pause()
                    result.success(ok())
                }

                "stop" -> {
                    val player = mediaPlayer
                    if (player == null) {
                        result.success(failed("播放器未初始化"))
                        return
                    }
                    player.stop()
                    // stop puts MediaPlayer into a state where start is not allowed; preparing
                    // again lets a later play start from the beginning.
                    player.prepare()
                    result.success(ok())
                }

                "seekTo" -> {
                    val positionMs = call.argument<Number>("positionMs")?.toInt() ?: 0
                    val player = mediaPlayer
                    if (player == null) {
                        result.success(failed("播放器未初始化"))
                        return
                    }
                    player.seekTo(positionMs.coerceAtLeast(0))
                    result.success(ok())
                }

                "getState" -> {
                    result.success(buildState())
                }

                "dispose" -> {
                    dispose()
                    result.success(ok())
                }

                else -> result.notImplemented()
            }
        } catch (t: Throwable) {
            // Any Throwable, including the IllegalStateException from setSource, becomes a failure
            // map, with a fallback text when it has no message.
            result.success(failed(t.message ?: "空间滤波试听失败"))
        }
    }

    private fun setSource(sourcePath: String) {
        val file = File(sourcePath)
        // The file is checked before anything is released, so a bad path keeps the old player
        // working.
        if (!file.exists()) {
            throw IllegalStateException("文件不存在，无法试听")
        }
        // The old player is released first, so if the new one fails to prepare, the bridge is left
        // with no player.
        releasePlayer()
        val player = MediaPlayer().apply {
            try {
                setDataSource(sourcePath)
                prepare()
            } catch (t: Throwable) {
                // The half-built player is released before the rethrow so its native resources are
                // not left behind.
                release()
                throw t
            }
            // On completion it pauses and rewinds, so the next play restarts from the top.
            setOnCompletionListener { mp ->
                mp.pause()
                mp.seekTo(0)
            }
        }
        mediaPlayer = player
        initAudioEffects(player.audioSessionId)
    }

    private fun initAudioEffects(audioSessionId: Int) {
        releaseEffects()
        // Priority 0 is used, and the equalizer is enabled at once; the reverb stays disabled
        // until applyReverb turns it on.
        equalizer = try {
            Equalizer(0, audioSessionId).apply {
                setEnabled(true)
            }
        } catch (_: Throwable) {
            null
        }
        environmentalReverb = try {
            EnvironmentalReverb(0, audioSessionId)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Booleans go through as?, so missing or non-Boolean values turn the effect off. Numbers
     * default to 0 and are clamped. Nothing is stored, so effects reset after a new setSource
     * until setParams is sent again.
     */
    private fun applyParams(call: MethodCall) {
        val reverbEnabled = call.argument<Any>("reverbEnabled") as? Boolean ?: false
        val reverbIntensity = (call.argument<Number>("reverbIntensity")?.toDouble() ?: 0.0)
            .coerceIn(0.0, 1.0)
        val reverbRoomSize = (call.argument<Number>("reverbRoomSize")?.toDouble() ?: 0.0)
            .coerceIn(0.0, 1.0)
        val echoEnabled = call.argument<Any>("echoEnabled") as? Boolean ?: false
        val echoDelay = (call.argument<Number>("echoDelay")?.toDouble() ?: 0.0).coerceIn(0.0, 1.0)
        val echoFeedback = (call.argument<Number>("echoFeedback")?.toDouble() ?: 0.0)
            .coerceIn(0.0, 1.0)

        val eqLow = (call.argument<Number>("eqLow")?.toDouble() ?: 0.0).coerceIn(-12.0, 12.0)
        val eqMid = (call.argument<Number>("eqMid")?.toDouble() ?: 0.0).coerceIn(-12.0, 12.0)
        val eqHigh = (call.argument<Number>("eqHigh")?.toDouble() ?: 0.0).coerceIn(-12.0, 12.0)

        applyEq(eqLow, eqMid, eqHigh)
        applyReverb(
            reverbEnabled = reverbEnabled,
            reverbIntensity = reverbIntensity,
            reverbRoomSize = reverbRoomSize,
            echoEnabled = echoEnabled,
            echoDelay = echoDelay,
            echoFeedback = echoFeedback,
        )
    }

    /**
     * Only the first, middle and last bands are set: 5 bands gives indexes 0, 2 and 4. With 2
     * bands, mid and high both land on band 1, and high is written last, so it wins.
     */
    private fun applyEq(low: Double, mid: Double, high: Double) {
        val eq = equalizer ?: return
        val bands = eq.numberOfBands
        if (bands <= 0) return

        val minLevel = eq.bandLevelRange[0].toInt()
        val maxLevel = eq.bandLevelRange[1].toInt()

        val lowBand = 0
        val midBand = (bands / 2).coerceAtLeast(0)
        val highBand = (bands - 1).coerceAtLeast(0)

        // dB values are converted to millibels and clamped to the device's supported range
        fun setBandLevel(band: Int, dbValue: Double) {
            // Decibels become millibels, so 6.5 dB gives 650. If the device range were
            // -1500..1500, 12 dB would be clamped to 1500.
            val targetLevel = (dbValue * 100.0).toInt().coerceIn(minLevel, maxLevel)
            eq.setBandLevel(band.toShort(), targetLevel.toShort())
        }

        setBandLevel(lowBand, low)
        setBandLevel(midBand, mid)
        setBandLevel(highBand, high)
    }

    private fun applyReverb(
        reverbEnabled: Boolean,
        reverbIntensity: Double,
        reverbRoomSize: Double,
        echoEnabled: Boolean,
        echoDelay: Double,
        echoFeedback: Double,
    ) {
        val player = mediaPlayer ?: return
        val reverb = environmentalReverb ?: return
        // With both effects off, the reverb is disabled and detached, since aux effect id 0 means
        // none, and the send level drops to 0.
        if (!reverbEnabled && !echoEnabled) {
            reverb.setEnabled(false)
            player.attachAuxEffect(0)
            player.setAuxEffectSendLevel(0f)
            return
        }

        reverb.setEnabled(true)
        // Normalized 0..1 parameters mapped onto reverb times (ms) and levels (millibels)
        val decayTime = (400 + (reverbRoomSize * 3000.0)).toInt()
        val reverbLevel = (-3000 + (reverbIntensity * 3000.0)).toInt().toShort()
        val reflectionsDelay = (300.0 * echoDelay).toInt()
        val reflectionsLevel = (-3000 + (echoFeedback * 2500.0)).toInt().toShort()

        // If the device rejects any value, the reverb falls back to fully detached rather than
        // half-configured.
        try {
            reverb.decayTime = decayTime
            reverb.reverbLevel = reverbLevel
            reverb.reflectionsDelay = reflectionsDelay
            reverb.reflectionsLevel = reflectionsLevel
            player.attachAuxEffect(reverb.id)
            player.setAuxEffectSendLevel((0.2 + reverbIntensity * 0.8).toFloat())
        } catch (_: Throwable) {
            reverb.setEnabled(false)
            player.attachAuxEffect(0)
            player.setAuxEffectSendLevel(0f)
        }
    }

    /**
     * With no player, zeros and available false are returned; position and duration are clamped
     * because MediaPlayer can report -1 for an unknown duration.
     */
    private fun buildState(): Map<String, Any> {
        val player = mediaPlayer
        return if (player == null) {
            mapOf(
                "isPlaying" to false,
                "positionMs" to 0,
                "durationMs" to 0,
                "available" to false,
            )
        } else {
            mapOf(
                "isPlaying" to player.isPlaying,
                "positionMs" to player.currentPosition.coerceAtLeast(0),
                "durationMs" to player.duration.coerceAtLeast(0),
                "available" to true,
            )
        }
    }

    /**
     * This is public so the host can call it as well as the "dispose" channel method; after it
     * runs, channel calls no longer reach this instance.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        releasePlayer()
    }

    /**
     * Effects are released before the player whose session they use; each step is wrapped so a
     * failing stop or reset still lets release run.
     */
    private fun releasePlayer() {
        releaseEffects()
        mediaPlayer?.let {
            runCatching { it.stop() }
            runCatching { it.reset() }
            runCatching { it.release() }
        }
        mediaPlayer = null
    }

    private fun releaseEffects() {
        runCatching { equalizer?.release() }
        runCatching { environmentalReverb?.release() }
        equalizer = null
        environmentalReverb = null
    }

    private fun ok(): Map<String, Any> {
        return mapOf("ok" to true, "message" to "ok")
    }

    /**
     * This has the same shape as ok(), so Dart can always read ok and message.
     */
    private fun failed(message: String): Map<String, Any> {
        return mapOf("ok" to false, "message" to message)
    }
}
