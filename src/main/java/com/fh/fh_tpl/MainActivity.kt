/*
 * Hosts four platform-channel bridges on the Flutter engine. Each bridge is built with this
 * activity and the engine's messenger when the engine is configured. Cleanup disposes each bridge
 * and drops it before super runs. Activity results go to the ringtone bridge first, and super gets
 * only the ones it does not consume.
 */
package com.fh.fh_tpl

import android.content.Intent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private var ringtoneBridge: RingtoneBridge? = null
    private var outputShareBridge: OutputShareBridge? = null
    private var spatialFilterPreviewBridge: SpatialFilterPreviewBridge? = null
    private var spectrumAnalyzerBridge: SpectrumAnalyzerBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        ringtoneBridge = RingtoneBridge(this, messenger)
        outputShareBridge = OutputShareBridge(this, messenger)
        spatialFilterPreviewBridge = SpatialFilterPreviewBridge(this, messenger)
        spectrumAnalyzerBridge = SpectrumAnalyzerBridge(this, messenger)
    }

    /**
     * The ringtone bridge waits on the write-settings page; a request code it does not consume
     * goes on to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A null bridge, before configure or after cleanup, gives null rather than true, so the
        // result still reaches super.
        if (ringtoneBridge?.onActivityResult(requestCode) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        ringtoneBridge?.dispose()
        outputShareBridge?.dispose()
        spatialFilterPreviewBridge?.dispose()
        spectrumAnalyzerBridge?.dispose()
        // Nulling the fields after dispose means a later onActivityResult goes to super and never
        // to a disposed bridge.
        ringtoneBridge = null
        outputShareBridge = null
        spatialFilterPreviewBridge = null
        spectrumAnalyzerBridge = null
        super.cleanUpFlutterEngine(flutterEngine)
    }
}
