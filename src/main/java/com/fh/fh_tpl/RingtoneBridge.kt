/*
 * Lets the Dart side make a local audio file the default ringtone, notification sound or alarm
 * sound through a method channel. A "setAsRingtone" call validates its arguments. If the app lacks
 * the write-settings permission, the call stores its result and arguments in the pending fields,
 * opens the system permission page and finishes later in onActivityResult, which the hosting
 * activity must forward here. Once permission holds, performSetSound copies the file into
 * MediaStore and points RingtoneManager's default for the chosen type at the new entry. Outcomes
 * return as code and message maps through result.success.
 */
package com.fh.fh_tpl

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class RingtoneBridge(
    private val activity: Activity,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler {
    private val tag = "RingtoneBridge"
    private val channel = MethodChannel(messenger, CHANNEL)

    /**
     * This field is non-null only while the settings page is open for a call. It also blocks a
     * second setAsRingtone call from overwriting the first call's result.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var pendingFilePath: String? = null
    private var pendingTitle: String? = null
    private var pendingSoundType: String? = null

    init {
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setAsRingtone" -> handleSetAsRingtone(call, result)
            "canWriteSettings" -> result.success(canWriteSettings())
            else -> result.notImplemented()
        }
    }

    /**
     * Returns true only for this bridge's request code while a call is pending. The pending fields
     * are cleared before replying, so each stored Result is answered once. The activity's result
     * code is ignored; permission is checked again directly.
     */
    fun onActivityResult(requestCode: Int): Boolean {
        if (requestCode != REQUEST_CODE_WRITE_SETTINGS) {
            return false
        }
        val callback = pendingResult ?: return false
        val filePath = pendingFilePath
        val title = pendingTitle
        val soundType = pendingSoundType
        clearPending()

        if (filePath.isNullOrBlank() || title.isNullOrBlank() || soundType.isNullOrBlank()) {
            callback.success(resultMap("invalidRecord", "当前记录暂不可设置"))
            return true
        }

        if (!canWriteSettings()) {
            Log.w(tag, "write settings permission still denied after settings page")
            callback.success(resultMap("noWriteSettingsPermission", "未获得修改系统设置权限"))
            return true
        }

        performSetSound(
            filePath = filePath,
            title = title,
            soundType = soundType,
            result = callback,
        )
        return true
    }

    /**
     * Clearing the pending fields makes a later onActivityResult return false.
     */
    fun dispose() {
        channel.setMethodCallHandler(null)
        clearPending()
    }

    private fun handleSetAsRingtone(call: MethodCall, result: MethodChannel.Result) {
        if (!isAndroidSupported()) {
            Log.w(tag, "current platform marked unsupported")
            result.success(resultMap("unsupportedDevice", "当前设备或系统版本暂不支持此方式"))
            return
        }
        // Only one permission round-trip may be in flight at a time.
        if (pendingResult != null) {
            result.success(resultMap("failed", "正在等待系统授权结果，请稍后重试"))
            return
        }

        val filePath = call.argument<String>("filePath")
        val title = call.argument<String>("title") ?: "音频铃声"
        // The type is trimmed and lowercased, so " Alarm " becomes "alarm". Null or any unknown
        // value, such as "music", becomes "ringtone".
        val soundType = normalizeType(call.argument<String>("type"))
        if (filePath.isNullOrBlank()) {
            result.success(resultMap("invalidRecord", "当前记录暂不可设置"))
            return
        }

        val sourceFile = File(filePath)
        if (!sourceFile.exists()) {
            result.success(resultMap("fileMissing", "文件已失效，无法设置"))
            return
        }

        // The result is stored rather than answered here. onActivityResult answers it after the
        // user returns from the settings page.
        if (!canWriteSettings()) {
            pendingResult = result
            pendingFilePath = filePath
            pendingTitle = title
            pendingSoundType = soundType
            val started = openWriteSettingsPage()
            // If the settings page cannot be opened, no result will ever arrive, so the pending
            // state is dropped and the call is answered now.
            if (!started) {
                Log.e(tag, "failed to open write settings page")
                clearPending()
                result.success(resultMap("noWriteSettingsPermission", "未获得修改系统设置权限"))
            }
            return
        }

        performSetSound(filePath, title, soundType, result)
    }

    private fun performSetSound(
        filePath: String,
        title: String,
        soundType: String,
        result: MethodChannel.Result,
    ) {
        try {
            // The file is checked again because on the deferred path it may have been removed
            // while the user was on the settings page.
            val sourceFile = File(filePath)
            if (!sourceFile.exists()) {
                result.success(resultMap("fileMissing", "文件已失效，无法设置"))
                return
            }

            val uri = insertToMediaStore(sourceFile, title, soundType)
            if (uri == null) {
                result.success(resultMap("failed", "设置失败，请稍后重试"))
                return
            }

            val ringtoneType = when (soundType) {
                "notification" -> RingtoneManager.TYPE_NOTIFICATION
                "alarm" -> RingtoneManager.TYPE_ALARM
                else -> RingtoneManager.TYPE_RINGTONE
            }
            // Writing the default sound changes system settings. A SecurityException here is
            // reported as the missing-permission code, not as a generic failure.
            RingtoneManager.setActualDefaultRingtoneUri(activity, ringtoneType, uri)
            result.success(resultMap("success", successMessage(soundType)))
        } catch (securityException: SecurityException) {
            Log.e(tag, "set ringtone security exception: ${securityException.message}", securityException)
            result.success(resultMap("noWriteSettingsPermission", "未获得修改系统设置权限"))
        } catch (throwable: Throwable) {
            Log.e(tag, "set ringtone failed: ${throwable.message}", throwable)
            result.success(resultMap("failed", "设置失败，请稍后重试"))
        }
    }

    private fun insertToMediaStore(sourceFile: File, title: String, soundType: String): Uri? {
        val extension = sourceFile.extension.lowercase()
        val mime = when (extension) {
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/x-wav"
            else -> "audio/*"
        }
        val directory = when (soundType) {
            "notification" -> Environment.DIRECTORY_NOTIFICATIONS
            "alarm" -> Environment.DIRECTORY_ALARMS
            else -> Environment.DIRECTORY_RINGTONES
        }

        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.name)
            put(MediaStore.MediaColumns.TITLE, title)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // normalizeType leaves exactly one of the three types, so exactly one of these flags
            // is true.
            put(MediaStore.Audio.Media.IS_RINGTONE, soundType == "ringtone")
            put(MediaStore.Audio.Media.IS_NOTIFICATION, soundType == "notification")
            put(MediaStore.Audio.Media.IS_ALARM, soundType == "alarm")
            put(MediaStore.Audio.Media.IS_MUSIC, false)
            // From Q on, RELATIVE_PATH places the entry in the Ringtones, Notifications or Alarms
            // folder; earlier versions take DATA, here a file of the source's name in that public
            // folder, so the copy below never writes over the source.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, directory)
            } else {
                @Suppress("DEPRECATION")
                put(
                    MediaStore.MediaColumns.DATA,
                    File(Environment.getExternalStoragePublicDirectory(directory), sourceFile.name).absolutePath,
                )
            }
        }

        // From Q on, the primary external volume is named explicitly. Earlier versions use the
        // legacy external audio collection.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        }

        // A null insert returns null, and performSetSound reports it as "failed".
        val inserted = resolver.insert(collection, values) ?: return null
        try {
            resolver.openOutputStream(inserted)?.use { output ->
                sourceFile.inputStream().use { input ->
                    input.copyTo(output)
                }
            } ?: return null
            return inserted
        } catch (throwable: Throwable) {
            // The new row is deleted when the copy throws, so a failed copy leaves no half-written
            // MediaStore entry behind.
            resolver.delete(inserted, null, null)
            return null
        }
    }

    private fun canWriteSettings(): Boolean {
        return Settings.System.canWrite(activity)
    }

    /**
     * This opens the per-app write-settings page for this package. The method returns false if the
     * activity cannot be started.
     */
    private fun openWriteSettingsPage(): Boolean {
        val intent = Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:${activity.packageName}"),
        )
        return try {
            activity.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS)
            true
        } catch (e: Throwable) {
            false
        }
    }

    private fun clearPending() {
        pendingResult = null
        pendingFilePath = null
        pendingTitle = null
        pendingSoundType = null
    }

    private fun normalizeType(rawType: String?): String {
        return when (rawType?.trim()?.lowercase()) {
            "notification" -> "notification"
            "alarm" -> "alarm"
            else -> "ringtone"
        }
    }

    private fun successMessage(type: String): String {
        return when (type) {
            "notification" -> "已设为通知音"
            "alarm" -> "已设为闹钟音"
            else -> "已设为来电铃声"
        }
    }

    private fun resultMap(code: String, message: String): Map<String, String> {
        return mapOf(
            "code" to code,
            "message" to message,
        )
    }

    private fun isAndroidSupported(): Boolean {
        return true
    }

    companion object {
        private const val CHANNEL = "plugins.fanghe.top/ringtone"
        /**
         * This value only needs to match the check in onActivityResult.
         */
        private const val REQUEST_CODE_WRITE_SETTINGS = 63250
    }
}
