/*
 * Plays a local audio file through a MediaPlayer and sends Flutter a coarse spectrum of what is
 * playing, all over one method channel. Dart calls arrive in onMethodCall, which routes them to
 * loading a source, transport controls, a state snapshot, spectrum reads or teardown; replies are
 * maps with an "ok" flag rather than channel errors. setSource must come first: it replaces the
 * single player and attaches a Visualizer to its audio session, and later calls share that pair
 * until releasePlayer clears it. Spectrum reads take an FFT capture, fall back to the waveform,
 * and fold either into bandCount values between 0 and 1.
 */
package com.fh.fh_tpl

import android.app.Activity
import android.media.MediaPlayer
import android.media.audiofx.Visualizer
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.ln

/**
 * Registers itself as the channel's handler on construction and stays registered until dispose.
 */
class SpectrumAnalyzerBridge(
    private val activity: Activity,
    messenger: BinaryMessenger
) : MethodChannel.MethodCallHandler {
    private val tag = "SpectrumAnalyzerBridge"
    private val channel = MethodChannel(messenger, CHANNEL_NAME)

    private var mediaPlayer: MediaPlayer? = null
    private var visualizer: Visualizer? = null
    /**
     * Shared by both warning paths in buildSpectrumBands, so together they log only on every 20th
     * failure.
     */
    private var debugCounter = 0

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Any exception below, such as setSource's missing-file error, is caught at the end
            // and answered as a failure map, so only unknown methods reach Dart as something other
            // than success.
            when (call.method) {
                "setSource" -> {
                    val sourcePath = call.argument<String>("sourcePath")
                    if (sourcePath.isNullOrBlank()) {
                        result.success(failed("源文件路径无效"))
                        return
                    }
                    setSource(sourcePath)
                    result.success(ok())
                }

                "play" -> {
                    val player = mediaPlayer ?: run {
                        result.success(failed("播放器未初始化"))
                        return
                    }
                    player.start()
                    result.success(ok())
                }

                "pause" -> {
                    val player = mediaPlayer ?: run {
                        result.success(failed("播放器未初始化"))
                        return
                    }
                    player.pause()
                    result.success(ok())
                }

                "seekTo" -> {
                    // A missing positionMs seeks to 0, and negative values are clamped to 0.
                    val ms = (call.argument<Number>("positionMs")?.toInt() ?: 0).coerceAtLeast(0)
                    val player = mediaPlayer ?: run {
                        result.success(failed("播放器未初始化"))
                        return
                    }
                    player.seekTo(ms)
                    result.success(ok())
                }

                "getState" -> {
                    result.success(buildState())
                }

                "getSpectrumBands" -> {
                    // Band count defaults to 24 and is clamped, so 4 becomes 8 and 100 becomes 64.
                    val bandCount = (call.argument<Number>("bandCount")?.toInt() ?: 24).coerceIn(8, 64)
                    result.success(buildSpectrumBands(bandCount))
                }

                "dispose" -> {
                    dispose()
                    result.success(ok())
                }

                else -> result.notImplemented()
            }
        } catch (e: Throwable) {
            result.success(failed(e.message ?: "频谱分析失败"))
        }
    }

    fun dispose() {
        // Detaching first means no further calls reach this instance while the player is torn
        // down.
        channel.setMethodCallHandler(null)
        releasePlayer()
    }

    private fun setSource(sourcePath: String) {
        val file = File(sourcePath)
        if (!file.exists()) {
            throw IllegalStateException("文件不存在，无法播放")
        }

        // The old player is released before the new one is prepared, so a failed prepare leaves
        // mediaPlayer null rather than pointing at either player.
        releasePlayer()
        mediaPlayer = MediaPlayer().also { player ->
            try {
                player.setDataSource(sourcePath)
                player.prepare()
            } catch (e: Throwable) {
                player.release()
                throw e
            }
            // On completion the player pauses and rewinds, so isPlaying turns false and the next
            // play starts from the beginning.
            player.setOnCompletionListener {
                it.pause()
                it.seekTo(0)
            }
            // initVisualizer swallows its own failures, so a source can load without spectrum
            // support.
            initVisualizer(player.audioSessionId)
        }
    }

    private fun initVisualizer(audioSessionId: Int) {
        releaseVisualizer()
        try {
            visualizer = Visualizer(audioSessionId).apply {
                // Index 1 of the range is the largest capture size the device allows.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                enabled = true
            }
        } catch (_: Throwable) {
            visualizer = null
        }
    }

    private fun buildState(): Map<String, Any> {
        val player = mediaPlayer ?: return mapOf(
            "available" to false,
            "isPlaying" to false,
            "positionMs" to 0,
            "durationMs" to 0
        )

        return mapOf(
            "available" to true,
            "isPlaying" to player.isPlaying,
            "positionMs" to player.currentPosition.coerceAtLeast(0),
            "durationMs" to player.duration.coerceAtLeast(0)
        )
    }

    private fun buildSpectrumBands(bandCount: Int): Map<String, Any> {
        val player = mediaPlayer ?: return mapOf("ok" to false, "bands" to List(bandCount) { 0.0 })
        // Visualizer creation is retried on every poll while the player has a positive session id.
        if (visualizer == null && player.audioSessionId > 0) {
            initVisualizer(player.audioSessionId)
        }
        val vis = visualizer
        if (vis == null) {
            if (++debugCounter % 20 == 0) {
                Log.w(tag, "visualizer unavailable, session=${player.audioSessionId}")
            }
            return mapOf("ok" to false, "bands" to List(bandCount) { 0.0 })
        }

        if (!vis.enabled) {
            runCatching { vis.enabled = true }
        }

        val fftCapture = ByteArray(vis.captureSize)
        val waveCapture = ByteArray(vis.captureSize)
        return try {
            val fftStatus = vis.getFft(fftCapture)
            // If the FFT capture fails, the waveform capture is tried before reporting zeros.
            if (fftStatus == Visualizer.SUCCESS) {
                val bands = buildBandsFromFft(fftCapture, bandCount)
                mapOf("ok" to true, "bands" to bands)
            } else {
                val waveStatus = vis.getWaveForm(waveCapture)
                if (waveStatus == Visualizer.SUCCESS) {
                    val bands = buildBandsFromWaveform(waveCapture, bandCount)
                    mapOf("ok" to true, "bands" to bands)
                } else {
                    if (++debugCounter % 20 == 0) {
                        Log.w(tag, "fft/waveform failed, fftStatus=$fftStatus waveStatus=$waveStatus")
                    }
                    mapOf("ok" to false, "bands" to List(bandCount) { 0.0 })
                }
            }
        } catch (_: Throwable) {
            mapOf("ok" to false, "bands" to List(bandCount) { 0.0 })
        }
    }

    private fun buildBandsFromFft(fft: ByteArray, bandCount: Int): List<Double> {
        // 跳过 DC/实部对：fft[0], fft[1]
        val magnitudeCount = fft.size / 2
        val magnitudes = FloatArray(magnitudeCount)
        var out = 0
        var i = 2
        // Reads (re, im) byte pairs from index 2; with a 1024-byte capture, magnitudeCount is 512
        // but the loop fills 511 entries and the last stays 0.
        while (i < fft.size - 1 && out < magnitudes.size) {
            val re = fft[i].toFloat()
            val im = fft[i + 1].toFloat()
            magnitudes[out++] = kotlin.math.sqrt(re * re + im * im)
            i += 2
        }
        return bucketAndNormalize(
            bandCount = bandCount,
            sourceSize = magnitudes.size,
            valueAt = { idx -> magnitudes[idx].toDouble() },
            logBase = 170.0
        )
    }

    private fun buildBandsFromWaveform(waveform: ByteArray, bandCount: Int): List<Double> {
        // Each byte is read unsigned and measured from 128, so 0xFF gives 127 and 0x80 gives 0.
        return bucketAndNormalize(
            bandCount = bandCount,
            sourceSize = waveform.size,
            valueAt = { idx -> kotlin.math.abs((waveform[idx].toInt() and 0xFF) - 128).toDouble() },
            logBase = 90.0
        )
    }

    private fun bucketAndNormalize(
        bandCount: Int,
        sourceSize: Int,
        valueAt: (Int) -> Double,
        logBase: Double
    ): List<Double> {
        if (sourceSize <= 0) {
            return List(bandCount) { 0.0 }
        }

        val bands = MutableList(bandCount) { 0.0 }
        // For 512 values and 24 bands, bucketSize is about 21.33: band 0 averages indices 0 to 20
        // and band 23 indices 490 to 511. With fewer values than bands, bucketSize is 1 and later
        // bands get an empty range, so they average to 0.
        val bucketSize = (sourceSize.toFloat() / bandCount).coerceAtLeast(1f)
        for (band in 0 until bandCount) {
            val start = (band * bucketSize).toInt()
            val end = ((band + 1) * bucketSize).toInt().coerceAtLeast(start + 1).coerceAtMost(sourceSize)
            var sum = 0.0
            var count = 0
            for (idx in start until end) {
                sum += valueAt(idx)
                count++
            }
            val avg = if (count == 0) 0.0 else sum / count
            val gain = when {
                // With 24 bands, bands 0 to 7 get 1.08, 8 to 15 get 1.0 and 16 to 23 get 1.12.
                band < bandCount / 3 -> 1.08
                band < bandCount * 2 / 3 -> 1.0
                else -> 1.12
            }
            // Log scaling maps an average of 0 to 0 and an average equal to logBase to 1; with
            // logBase 90 an average of 9 gives ln 10 / ln 91, about 0.51.
            val normalized = (ln(avg + 1.0) / ln(logBase + 1.0)).coerceIn(0.0, 1.0)
            bands[band] = (normalized * gain).coerceIn(0.0, 1.0)
        }
        return bands
    }

    /**
     * The visualizer is released before the player it captures from, and each step is wrapped
     * separately so one failure does not skip the rest.
     */
    private fun releasePlayer() {
        releaseVisualizer()
        runCatching { mediaPlayer?.stop() }
        runCatching { mediaPlayer?.reset() }
        runCatching { mediaPlayer?.release() }
        mediaPlayer = null
    }

    private fun releaseVisualizer() {
        runCatching { visualizer?.enabled = false }
        runCatching { visualizer?.release() }
        visualizer = null
    }

    /**
     * ok and failed share the "ok" key that Dart checks, and both carry a message.
     */
    private fun ok(): Map<String, Any> = mapOf("ok" to true, "message" to "ok")

    private fun failed(message: String): Map<String, Any> = mapOf(
        "ok" to false,
        "message" to message
    )

    companion object {
        private const val CHANNEL_NAME = "plugins.example/spectrum_analyzer"
    }
}
