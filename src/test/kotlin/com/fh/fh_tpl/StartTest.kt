/*
 * Checks that launching MainActivity registers a handler on each of the four channels. It also
 * checks that destroying the activity removes all four, so each then answers notImplemented.
 */
package com.fh.fh_tpl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : ChannelTestBase() {
    @Test
    fun launchAnswersOnAllFourChannels() {
        // shareFile with no arguments answers invalidRecord, which shows the share handler is
        // registered.
        assertEquals("invalidRecord", call(SHARE, "shareFile")["code"])
        assertTrue(send(RINGTONE, "canWriteSettings").value as Boolean)
        assertEquals(false, call(SPATIAL, "getState")["available"])
        assertEquals(false, call(SPECTRUM, "getState")["available"])
    }

    @Test
    fun destroyedActivityNoLongerAnswers() {
        controller.destroy()
        val calls = mapOf(SHARE to "shareFile", RINGTONE to "canWriteSettings", SPATIAL to "getState", SPECTRUM to "getState")
        for ((channel, method) in calls) {
            assertEquals(NOT_IMPLEMENTED, send(channel, method).value)
        }
    }
}
