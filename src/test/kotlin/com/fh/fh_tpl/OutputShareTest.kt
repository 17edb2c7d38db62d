/*
 * Tests the share channel through the messenger, as the Dart side calls it. Each test writes a
 * file, sends shareFile, and reads back the chooser the activity started, then unwraps the
 * ACTION_SEND intent inside it. The checks cover the content URI, the MIME type chosen from the
 * extension, the fixed text sent when no title is given, and failure codes that start no activity.
 */
package com.fh.fh_tpl

import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class OutputShareTest : ChannelTestBase() {
    /** FileProvider keeps the folders of the run's first test, while Robolectric gives each test new ones. */
    @Before
    fun forgetProviderPaths() {
        // The private static field is reached by reflection and cleared before each test, so URIs
        // resolve against this test's folders.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun share(file: File, title: String? = null) =
        call(SHARE, "shareFile", mapOf("filePath" to file.path, "title" to title))

    /** The ACTION_SEND intent inside the chooser that the last share started. */
    private fun sharedIntent(): Intent {
        // nextStartedActivity takes the activity off the queue, so each call consumes one chooser,
        // and each share in a loop must be checked before the next one.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun shareOpensChooserWithContentUri() {
        val file = audioFile("song.mp3")
        assertEquals("success", share(file, "My song")["code"])

        val send = sharedIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/mpeg", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.fh.fh_tpl.fileprovider", uri.authority)
        assertTrue(uri.path!!.endsWith("/song.mp3"))
        assertEquals("My song", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun mimeTypeByExtensionAndDefaultTitle() {
        // The extension is matched without regard to case, since M4A maps like m4a, and an
        // unlisted extension falls back to the audio wildcard.
        val expected = mapOf("a.M4A" to "audio/mp4", "b.wav" to "audio/wav", "c.ogg" to "audio/*")
        for ((name, mime) in expected) {
            val file = File(activity.cacheDir, name).apply { writeText("x") }
            assertEquals("success", share(file)["code"])
            val send = sharedIntent()
            assertEquals(mime, send.type)
            assertEquals("音频文件", send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun failuresAnswerWithTheirCodes() {
        assertEquals("invalidRecord", call(SHARE, "shareFile", mapOf("filePath" to " "))["code"])
        assertEquals("fileMissing", share(File(activity.filesDir, "gone.mp3"))["code"])
        // The temp file exists but lies outside the app's folders, so the provider gives it no URI
        // and the share answers failed.
        val outside = File.createTempFile("outside", ".mp3").apply { deleteOnExit() }
        assertEquals("failed", share(outside)["code"])
        // None of the three failures started a chooser.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
