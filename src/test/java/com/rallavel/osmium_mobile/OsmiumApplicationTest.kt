/*
 * Checks that OsmiumApplication, once created, writes each uncaught exception with its thread name
 * and stack to jvm-crash.log in filesDir, replacing the previous crash, and then passes it on to
 * the handler that was the default before it.
 */
package com.rallavel.osmium_mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class OsmiumApplicationTest {
    @Test
    fun crashIsLoggedOverTheLastOneAndHandedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> handedOn += throwable }
        try {
            // The application is created from the manifest here, after the earlier handler.
            val app = RuntimeEnvironment.getApplication()
            assertTrue(app is OsmiumApplication)
            val log = File(app.filesDir, "jvm-crash.log")

            crash("render", IllegalStateException("first"))
            assertTrue(log.readText().contains("Thread=render"))
            crash("decoder", IllegalArgumentException("second"))

            val text = log.readText()
            assertTrue(text.contains("Thread=decoder"))
            assertTrue(text.contains("java.lang.IllegalArgumentException: second"))
            assertTrue(text.contains("\tat "))
            // The first crash is gone, so each crash overwrites the log rather than adding to it.
            assertFalse(text.contains("first"))
            assertEquals(listOf("first", "second"), handedOn.map { it.message })
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    private fun crash(name: String, throwable: Throwable) {
        // The throw reaches the default handler on the new thread, and join waits for that to
        // finish before the log is read.
        val thread = Thread({ throw throwable }, name)
        thread.start()
        thread.join()
    }
}
