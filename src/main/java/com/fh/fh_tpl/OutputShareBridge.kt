/*
 * Lets the Dart side open the Android share sheet for a local audio file through a method channel.
 * The constructor registers the handler at once, and dispose removes it. Each "shareFile" call
 * checks the path, wraps the file in a FileProvider content URI and launches a chooser. Every
 * outcome, failures included, is returned through result.success as a map with a code and a
 * message, so this path never sends a channel error to Dart.
 */
package com.fh.fh_tpl

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class OutputShareBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val tag = "OutputShareBridge"
    private val channel = MethodChannel(messenger, CHANNEL)

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "shareFile" -> handleShareFile(call, result)
            else -> result.notImplemented()
        }
    }

    fun dispose() {
        channel.setMethodCallHandler(null)
    }

    private fun handleShareFile(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath")
        // A missing title falls back to a default, so only the path can make the call invalid.
        val title = call.argument<String>("title") ?: "音频文件"
        if (filePath.isNullOrBlank()) {
            result.success(resultMap("invalidRecord", "当前记录暂不可分享"))
            return
        }
        val file = File(filePath)
        if (!file.exists()) {
            result.success(resultMap("fileMissing", "文件已失效，无法分享"))
            return
        }

        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws if the
            // file lies outside the provider's configured paths, and the catch below turns that
            // into the "failed" code.
            val contentUri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file,
            )
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = guessMime(file.name)
                putExtra(Intent.EXTRA_STREAM, contentUri)
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, title)
                // Without this grant, the app chosen in the chooser could not open the content
                // URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val chooser = Intent.createChooser(intent, "分享音频")
            activity.startActivity(chooser)
            // This reports that the chooser was started, not that the user finished sharing.
            result.success(resultMap("success", "已打开系统分享"))
        } catch (throwable: Throwable) {
            Log.e(tag, "share failed: ${throwable.message}", throwable)
            result.success(resultMap("failed", "调起系统分享失败，请稍后重试"))
        }
    }

    private fun guessMime(name: String): String {
        val lowered = name.lowercase()
        return when {
            lowered.endsWith(".mp3") -> "audio/mpeg"
            lowered.endsWith(".m4a") -> "audio/mp4"
            lowered.endsWith(".wav") -> "audio/wav"
            else -> "audio/*"
        }
    }

    private fun resultMap(code: String, message: String): Map<String, String> {
        return mapOf("code" to code, "message" to message)
    }

    companion object {
        private const val CHANNEL = "plugins.fanghe.top/output_share"
    }
}
