package com.fh.fh_tpl

import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * The start: `mvn -q test -Dtest=Example -Daudio=PATH`. Launches MainActivity and sends what the
 * Dart UI sends, printing each reply. The host's part only: the file's media info for the player,
 * and the capture frames that a device's Visualizer would give (here the file's own bytes).
 */
class Example : ChannelTestBase() {
    @Test
    fun run() {
        val given = System.getProperty("audio")?.takeIf { it.isNotBlank() }?.let(::File)
        val file = File(activity.filesDir, given?.name ?: "example.mp3")
        if (given != null) given.copyTo(file, overwrite = true) else file.writeBytes(ByteArray(4096) { (it * 7).toByte() })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(30_000, 0))
        CaptureVisualizerShadow.fftFrame = file.readBytes().copyOf(1024)

        val path = mapOf("sourcePath" to file.path)
        val calls = listOf(
            Triple(SHARE, "shareFile", mapOf("filePath" to file.path, "title" to file.nameWithoutExtension)),
            Triple(RINGTONE, "canWriteSettings", null),
            Triple(RINGTONE, "setAsRingtone", mapOf("filePath" to file.path, "title" to file.nameWithoutExtension, "type" to "ringtone")),
            Triple(SPATIAL, "setSource", path),
            Triple(SPATIAL, "setParams", mapOf("reverbEnabled" to true, "reverbIntensity" to 0.6, "reverbRoomSize" to 0.4, "eqLow" to 3.0, "eqHigh" to -2.0)),
            Triple(SPATIAL, "play", null),
            Triple(SPATIAL, "getState", null),
            Triple(SPECTRUM, "setSource", path),
            Triple(SPECTRUM, "play", null),
            Triple(SPECTRUM, "getSpectrumBands", mapOf("bandCount" to 16)),
        )
        for ((channel, method, arguments) in calls) {
            println("$channel $method -> ${send(channel, method, arguments).value}")
        }
        controller.destroy()
    }
}
