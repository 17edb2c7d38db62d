/*
 * Tests the ringtone channel. The write-settings permission is switched through the shadowed
 * app-ops mode, and setAsRingtone is sent with a fresh audio file. The result is read back from
 * the default sound URI that RingtoneManager reports and from the MediaStore row it points at. The
 * tests cover the byte copy and how the type string picks the flag, folder and default. They also
 * cover the deferred answer while the settings page is open: only that page's result releases it,
 * and a second request in the meantime fails at once.
 */
package com.fh.fh_tpl

import android.app.Activity
import android.app.AppOpsManager
import android.content.ContentValues
import android.content.Intent
import android.database.DatabaseUtils
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class RingtoneTest : ChannelTestBase() {
    private fun setWriteSettings(mode: Int) {
        // The mode is keyed by op, uid and package, so all three must match this app for
        // canWriteSettings to see the change.
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, activity.applicationInfo.uid, activity.packageName, mode)
    }

    private fun setAs(type: String?, name: String = "clip.mp3") =
        send(RINGTONE, "setAsRingtone", mapOf("filePath" to audioFile(name).path, "title" to "Bell", "type" to type))

    /**
     * Use this only on answered replies, because a pending Reply has a null value and the cast
     * would throw.
     */
    private fun code(reply: Reply) = (reply.value as Map<*, *>)["code"]

    /** The MediaStore row that the default sound of [type] points at. */
    private fun defaultRow(type: Int): ContentValues {
        val uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type)
        // use closes the cursor, and moveToFirst must succeed, so a default URI with no row fails
        // the test.
        return activity.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) }
        }
    }

    @Test
    fun canWriteSettingsFollowsThePermission() {
        assertTrue(send(RINGTONE, "canWriteSettings").value as Boolean)
        setWriteSettings(AppOpsManager.MODE_ERRORED)
        assertFalse(send(RINGTONE, "canWriteSettings").value as Boolean)
    }

    @Test
    fun setAsRingtoneCopiesFileIntoMediaStoreAndSetsDefault() {
        assertEquals("success", code(setAs("ringtone")))
        assertEquals("Bell", defaultRow(RingtoneManager.TYPE_RINGTONE).getAsString(MediaStore.MediaColumns.TITLE))
        val uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
        val copied = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        assertArrayEquals(File(activity.filesDir, "clip.mp3").readBytes(), copied)
    }

    @Test
    fun typeIsNormalizedIntoTheRowAndTheDefault() {
        // The flags are listed in the same order as the cases, so case i expects flags[i] true and
        // the other two false.
        val flags = listOf(MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM, MediaStore.Audio.Media.IS_RINGTONE)
        // Leading and trailing spaces and letter case are ignored, and an unknown type such as
        // chime falls back to ringtone.
        val cases = listOf(
            listOf(" Notification ", flags[0], Environment.DIRECTORY_NOTIFICATIONS, RingtoneManager.TYPE_NOTIFICATION),
            listOf("ALARM", flags[1], Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM),
            listOf("chime", flags[2], Environment.DIRECTORY_RINGTONES, RingtoneManager.TYPE_RINGTONE),
        )
        for ((index, case) in cases.withIndex()) {
            val (type, flag, directory, defaultType) = case
            // A separate .wav file per case gives each case its own copy, and the row's MIME type
            // comes from that extension.
            assertEquals("success", code(setAs(type as String, "tone$index.wav")))
            val row = defaultRow(defaultType as Int)
            assertEquals(flags.map { it == flag }, flags.map { row.getAsBoolean(it) })
            assertEquals(directory, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        }
    }

    @Test
    fun withoutPermissionTheAnswerWaitsForTheSettingsPage() {
        setWriteSettings(AppOpsManager.MODE_ERRORED)
        val waiting = setAs("alarm")
        assertFalse(waiting.answered)
        // The settings page was started for result with this request code, and the same intent is
        // fed back below to answer the waiting call.
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(63250, page.requestCode)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.action)
        assertEquals(Uri.parse("package:com.fh.fh_tpl"), page.intent.data)
        // While the first call waits, a second setAsRingtone answers failed at once.
        assertEquals("failed", code(setAs("alarm")))

        // A result for another request code is not consumed by the bridge, so the waiting call
        // stays open.
        val other = Intent(Intent.ACTION_PICK)
        activity.startActivityForResult(other, 1)
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null)
        assertFalse(waiting.answered)

        // The permission is granted before the page's result arrives, because the outcome follows
        // the permission at that moment.
        setWriteSettings(AppOpsManager.MODE_ALLOWED)
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK, null)
        assertEquals("success", code(waiting))
        assertTrue(defaultRow(RingtoneManager.TYPE_ALARM).getAsBoolean(MediaStore.Audio.Media.IS_ALARM))
    }

    @Test
    fun stillDeniedAfterTheSettingsPage() {
        setWriteSettings(AppOpsManager.MODE_ERRORED)
        val waiting = setAs(null)
        val page = shadowOf(activity).nextStartedActivityForResult
        // Returning from the page with the permission still off answers noWriteSettingsPermission
        // and sets no default ringtone.
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_CANCELED, null)
        assertEquals("noWriteSettingsPermission", code(waiting))
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE))
        // Once the first call is answered, a new call with the permission off waits for the page
        // again.
        assertFalse(setAs("ringtone").answered)
    }
}
