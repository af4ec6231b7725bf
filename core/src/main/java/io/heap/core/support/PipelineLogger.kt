/*
 * Forwards each log call to HeapLogger at the same level only while enabled is true, passing
 * message, source and throwable through unchanged; when enabled is false, every call is dropped.
 */
package io.heap.core.support

import io.heap.core.logs.HeapLogger

/**
 * Class wrapping `HeapLogger` to supply an additional level of control for whether
 * logs are output or not.
 */
public class PipelineLogger {
    /**
     * Each method checks this at the start of the call, so setting it to false silences all five
     * levels at once; it starts true, so logging is on by default.
     */
    public var enabled: Boolean = true

    /**
     * source and throwable default to null, so callers can pass just a message.
     */
    public fun error(message: String, source: String? = null, throwable: Throwable? = null) {
        if (enabled) {
            HeapLogger.error(message, source, throwable)
        }
    }

    public fun warn(message: String, source: String? = null, throwable: Throwable? = null) {
        if (enabled) {
            HeapLogger.warn(message, source, throwable)
        }
    }

    public fun info(message: String, source: String? = null, throwable: Throwable? = null) {
        if (enabled) {
            HeapLogger.info(message, source, throwable)
        }
    }

    public fun debug(message: String, source: String? = null, throwable: Throwable? = null) {
        if (enabled) {
            HeapLogger.debug(message, source, throwable)
        }
    }

    public fun trace(message: String, source: String? = null, throwable: Throwable? = null) {
        if (enabled) {
            HeapLogger.trace(message, source, throwable)
        }
    }
}
