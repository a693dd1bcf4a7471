/*
 * Installs a process-wide handler for uncaught exceptions. It writes the time, the thread name and
 * the stack trace to jvm-crash.log in the app's files directory, overwriting any earlier log. It
 * then hands the crash to the previously installed handler, or kills the process if there was
 * none.
 */
package com.rallavel.osmium_mobile

import android.app.Application
import android.os.Process
import java.io.File
import java.util.Date
import kotlin.system.exitProcess

class OsmiumApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        val previousHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Write failures are ignored, so the finally block still passes the crash on.
                val crashDump = File(filesDir, "jvm-crash.log")
                crashDump.writeText(
                    buildString {
                        appendLine("[${Date()}] Thread=${thread.name}")
                        append(throwable.stackTraceToString())
                    },
                )
            } catch (_: Exception) {
            } finally {
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable)
                } else {
                    Process.killProcess(Process.myPid())
                    exitProcess(10)
                }
            }
        }
    }
}
