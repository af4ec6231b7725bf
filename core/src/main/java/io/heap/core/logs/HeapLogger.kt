/*
 * Process-wide logger that drops messages above the configured verbosity and forwards the rest to
 * a replaceable LogChannel. Each level has two overloads: a plain message, and a lambda that is
 * invoked only after the level check passes, so costly messages are never built when filtered out.
 * The lambda forms delegate to the plain forms, which repeat the same check before printing.
 */
package io.heap.core.logs

object HeapLogger {
    /**
     * Levels compare by enum order NONE, ERROR, WARN, INFO, DEBUG, TRACE, and a message is kept
     * when logLevel >= its level; at INFO, ERROR, WARN and INFO print while DEBUG and TRACE are
     * dropped, and NONE drops everything.
     */
    internal var logLevel: LogLevel = LogLevel.INFO
    /**
     * Each printing overload reads this sink at call time, so replacing it affects later calls.
     */
    internal var logChannel: LogChannel = DefaultLogChannel()

    fun error(message: String, source: String? = null, throwable: Throwable? = null) {
        if (logLevel >= LogLevel.ERROR) {
            logChannel.printLog(LogLevel.ERROR, message, source, throwable)
        }
    }

    fun error(source: String? = null, throwable: Throwable? = null, messageProvider: () -> String) {
        if (logLevel >= LogLevel.ERROR) {
            error(messageProvider(), source, throwable)
        }
    }

    fun warn(message: String, source: String? = null, throwable: Throwable? = null) {
        if (logLevel >= LogLevel.WARN) {
            logChannel.printLog(LogLevel.WARN, message, source, throwable)
        }
    }

    fun warn(source: String? = null, throwable: Throwable? = null, messageProvider: () -> String) {
        if (logLevel >= LogLevel.WARN) {
            warn(messageProvider(), source, throwable)
        }
    }

    fun info(message: String, source: String? = null, throwable: Throwable? = null) {
        if (logLevel >= LogLevel.INFO) {
            logChannel.printLog(LogLevel.INFO, message, source, throwable)
        }
    }

    fun info(source: String? = null, throwable: Throwable? = null, messageProvider: () -> String) {
        if (logLevel >= LogLevel.INFO) {
            info(messageProvider(), source, throwable)
        }
    }

    fun debug(message: String, source: String? = null, throwable: Throwable? = null) {
        if (logLevel >= LogLevel.DEBUG) {
            logChannel.printLog(LogLevel.DEBUG, message, source, throwable)
        }
    }

    fun debug(source: String? = null, throwable: Throwable? = null, messageProvider: () -> String) {
        if (logLevel >= LogLevel.DEBUG) {
            debug(messageProvider(), source, throwable)
        }
    }

    fun trace(message: String, source: String? = null, throwable: Throwable? = null) {
        if (logLevel >= LogLevel.TRACE) {
            logChannel.printLog(LogLevel.TRACE, message, source, throwable)
        }
    }

    fun trace(source: String? = null, throwable: Throwable? = null, messageProvider: () -> String) {
        if (logLevel >= LogLevel.TRACE) {
            trace(messageProvider(), source, throwable)
        }
    }
}
