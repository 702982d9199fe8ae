package com.synonix.app.ui

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Keeps the last crash for the support page: an uncaught exception is written to
 * filesDir/pending-crash.json (exception class names and stack frames only, no messages), which
 * supportDiagnostic reads; then the handler that was installed before runs.
 */
object CrashLogBridge {
    fun install(context: Context) {
        val files = context.applicationContext.filesDir
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        if (previous is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(files, previous))
    }

    private class Handler(private val files: File, private val previous: Thread.UncaughtExceptionHandler?) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: Thread, error: Throwable) {
            runCatching {
                val lines = generateSequence(error) { it.cause }.take(8).flatMap { cause -> sequenceOf(cause.javaClass.name) + cause.stackTrace.map { "at $it" } }.take(120)
                File(files, "pending-crash.json").writeText(JSONObject().put("at", System.currentTimeMillis()).put("thread", thread.name).put("stack", lines.joinToString("\n")).toString())
            }
            previous?.uncaughtException(thread, error)
        }
    }
}
