package com.fh.fh_tpl

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Launches MainActivity and talks to it as the Dart UI does: by channel name, through its messenger. */
@RunWith(RobolectricTestRunner::class)
abstract class ChannelTestBase {
    protected lateinit var controller: ActivityController<MainActivity>
    protected lateinit var activity: MainActivity
    protected lateinit var messenger: BinaryMessenger

    @Before
    fun launch() {
        // A device's player refuses calls in the wrong state; so does the host's, from here on.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    }

    protected fun send(channel: String, method: String, arguments: Map<String, Any?>? = null): Reply {
        return Reply().also { messenger.send(channel, method, arguments, it) }
    }

    /** The reply of a call that answers at once, as the map the Dart side branches on. */
    protected fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Map<*, *> {
        return send(channel, method, arguments).value as Map<*, *>
    }

    /** An audio file in the app's files folder, with the media info that lets the player play it. */
    protected fun audioFile(name: String = "clip.mp3"): File {
        val file = File(activity.filesDir, name).apply { writeBytes(ByteArray(256) { it.toByte() }) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(4000, 0))
        return file
    }

    class Reply : MethodChannel.Result {
        var answered = false
        var value: Any? = null

        override fun success(result: Any?) = answer(result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode")
        override fun notImplemented() = answer(NOT_IMPLEMENTED)

        private fun answer(result: Any?) {
            answered = true
            value = result
        }
    }

    companion object {
        const val NOT_IMPLEMENTED = "notImplemented"
        const val SHARE = "plugins.fanghe.top/output_share"
        const val RINGTONE = "plugins.fanghe.top/ringtone"
        const val SPATIAL = "plugins.fanghe.top/spatial_filter_preview"
        const val SPECTRUM = "plugins.example/spectrum_analyzer"
    }
}
