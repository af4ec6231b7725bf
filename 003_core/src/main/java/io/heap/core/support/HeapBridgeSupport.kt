/*
 * Bridges method calls from another runtime into the static Heap API. handleInvocation picks a
 * handler by the method name, and each handler pulls typed values out of a loosely typed argument
 * map before calling Heap. The getRequired and getOptional helpers are given a message to use when
 * a value is invalid. Methods that change state return null, while getters return Heap's current
 * value. The nested SupportLogger maps log levels between LogLevel and lowercase strings for the
 * logging calls.
 */
package io.heap.core.support

import android.content.Context
import io.heap.core.Heap
import io.heap.core.logs.HeapLogger
import io.heap.core.logs.LogLevel

/**
 * Provides full functionality for supporting languages in different runtimes.
 */
public class HeapBridgeSupport(private val context: Context) {

    /**
     * Dispatches on the exact method string. Arguments go only to handlers that read them. An
     * unlisted name is logged at debug level and then throws UnknownMethodException instead of
     * returning null. Null is already the normal result of every state-changing method, so an
     * unknown call cannot be confused with a successful one.
     */
    public fun handleInvocation(method: String, arguments: Map<Any, Any?>): Any? =
        when(method) {
            "heapLogger_log" -> SupportLogger.log(arguments)
            "addUserProperties" -> addUserProperties(arguments)
            "addEventProperties" -> addEventProperties(arguments)
            "resetIdentity" -> resetIdentity()
            "heapLogger_setLogLevel" -> SupportLogger.setLogLevel(arguments)
            "stopRecording" -> stopRecording()
            "userId" -> userId()
            "identify" -> identify(arguments)
            "identity" -> identity()
            "fetchSessionId" -> fetchSessionId()
            "track" -> track(arguments)
            "heapLogger_logLevel" -> SupportLogger.logLevel()
            "sessionId" -> sessionId()
            "startRecording" -> startRecording(arguments)
            "removeEventProperty" -> removeEventProperty(arguments)
            "clearEventProperties" -> clearEventProperties()
            else -> {
                HeapLogger.debug("HeapBridgeSupport received an unknown method invocation: $method.")
                throw UnknownMethodException()
            }
        }

    /**
     * environmentId is required, while options may be absent. The bridge's own Context is passed
     * to Heap.startRecording, so callers never supply one.
     */
    private fun startRecording(arguments: Map<Any, Any?>): Any? {
        val environmentId = arguments.getRequiredString(
            key = "environmentId",
            message = "HeapBridgeSupport.startRecording received an invalid environmentId " +
                    "and will not complete the bridged method call."
        )
        val options = arguments.getOptionalOptions()
        Heap.startRecording(context, environmentId, options)

        return null
    }

    private fun stopRecording(): Any? {
        Heap.stopRecording()
        return null
    }

    /**
     * Only the event name is required. Properties, timestamp and source library may each be
     * absent, and all four are handed to Heap.track in that order.
     */
    private fun track(arguments: Map<Any, Any?>): Any? {
        val event = arguments.getRequiredString(
            key = "event",
            message = "HeapBridgeSupport.track received an invalid event name will not complete the bridged method call."
        )
        val properties = arguments.getOptionalPropertyMap(
            key = "properties",
            message = "HeapBridgeSupport.track received invalid properties and will not complete the bridged method call."
        )
        // The timestamp and source library helpers get the method name "track", not an argument
        // key.
        val timestamp = arguments.getOptionalTimestamp("track")
        val sourceLibrary = arguments.getOptionalSourceLibrary("track")

        Heap.track(event, properties, timestamp, sourceLibrary)

        return null
    }

    private fun identify(arguments: Map<Any, Any?>): Any? {
        val identity = arguments.getRequiredString(
            key = "identity",
            message = "HeapBridgeSupport.identify received an invalid identity and will not complete the bridged method call."
        )
        Heap.identify(identity)
        return null
    }

    private fun resetIdentity(): Any? {
        Heap.resetIdentity()
        return null
    }

    /**
     * Properties are read as optional even though an error message is supplied. A missing map
     * still reaches Heap.addUserProperties.
     */
    private fun addUserProperties(arguments: Map<Any, Any?>): Any? {
        val properties = arguments.getOptionalPropertyMap(
            key = "properties",
            message = "HeapBridgeSupport.addUserProperties received invalid properties and will not complete the bridged method call."
        )
        Heap.addUserProperties(properties)
        return null
    }

    private fun addEventProperties(arguments: Map<Any, Any?>): Any? {
        val properties = arguments.getOptionalPropertyMap(
            key = "properties",
            message = "HeapBridgeSupport.addEventProperties received invalid properties and will not complete the bridged method call."
        )
        Heap.addEventProperties(properties)
        return null
    }

    private fun removeEventProperty(arguments: Map<Any, Any?>): Any? {
        val name = arguments.getRequiredString(
            key = "name",
            message = "HeapBridgeSupport.removeEventProperty received an invalid property name and will not complete the bridged method call."
        )
        Heap.removeEventProperty(name)
        return null
    }

    private fun clearEventProperties(): Any? {
        Heap.clearEventProperties()
        return null
    }

    /**
     * These getters return Heap's values directly, so the bridge result may be null when Heap has
     * no value.
     */
    private fun userId(): Any? = Heap.userId

    private fun identity(): Any? = Heap.identity

    private fun sessionId(): Any? = Heap.sessionId

    private fun fetchSessionId(): Any? = Heap.fetchSessionId()

    /**
     * Turns bridged logging calls into HeapLogger calls and converts the logger's level to and
     * from strings.
     */
    private object SupportLogger {
        fun log(arguments: Map<Any, Any?>): Any? {
            // The level is read using the method name "heapLogger_log" as its key, which is the
            // same key setLogLevel uses.
            val logLevel = arguments.getRequiredLogLevel(key = "heapLogger_log")

            // If message is not a valid string, it should not be a valid log.
            val message = arguments.getRequiredString(
                key = "message",
                message = "HeapBridgeSupport.heapLogger_log received an invalid message and wil not complete the bridged method call."
            )

            // source may be absent, and it is passed to HeapLogger alongside the message.
            val source = arguments.getOptionalString(
                key = "source",
                message = "HeapBridgeSupport.heapLogger_log received an invalid message and wil not complete the bridged method call."
            )
            // Each level calls the matching HeapLogger method. With LogLevel.NONE, the else branch
            // drops the message without logging.
            when (logLevel) {
                LogLevel.ERROR -> HeapLogger.error(message, source)
                LogLevel.WARN -> HeapLogger.warn(message, source)
                LogLevel.INFO -> HeapLogger.info(message, source)
                LogLevel.DEBUG -> HeapLogger.debug(message, source)
                LogLevel.TRACE -> HeapLogger.trace(message, source)
                else -> {}
            }
            return null
        }

        // The when lists every LogLevel with no else branch. Adding a level therefore fails to
        // compile until it gets a string here. For example, DEBUG yields "debug".
        fun logLevel(): String = when(HeapLogger.logLevel) {
            LogLevel.ERROR -> "error"
            LogLevel.WARN -> "warn"
            LogLevel.INFO -> "info"
            LogLevel.DEBUG -> "debug"
            LogLevel.TRACE -> "trace"
            LogLevel.NONE -> "none"
        }

        // Replaces the global HeapLogger level, and every later log call is filtered by it.
        fun setLogLevel(arguments: Map<Any, Any?>): Any? {
            val logLevel = arguments.getRequiredLogLevel(key = "heapLogger_log")
            HeapLogger.logLevel = logLevel
            return null
        }
    }
}
