/*
 * Sink contract for one log line with level, message, optional source and throwable.
 */
package io.heap.core.logs

interface LogChannel {
    fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?)
}
