/*
 * Writes each log line to Android logcat under one tag, picking the Log method by level; NONE
 * prints nothing.
 */
package io.heap.core.logs

import android.util.Log

class DefaultLogChannel(private val tag: String = TAG) : LogChannel {

    override fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
        // A non-null source becomes a prefix, so source "net" and message "sent" print as "[net]
        // sent".
        val taggedMessage = source?.let { "[$it] $message" } ?: message
        when (logLevel) {
            LogLevel.TRACE -> Log.v(tag, taggedMessage, throwable)
            LogLevel.DEBUG -> Log.d(tag, taggedMessage, throwable)
            LogLevel.INFO -> Log.i(tag, taggedMessage, throwable)
            LogLevel.WARN -> Log.w(tag, taggedMessage, throwable)
            LogLevel.ERROR -> Log.e(tag, taggedMessage, throwable)
            else -> {}
        }
    }

    companion object {
        const val TAG = "Heap"
    }
}
