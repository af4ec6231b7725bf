/*
 * Connects a framework runtime to the Heap Android SDK in both directions. Calls from the
 * framework arrive at handleInvocation by method name. Their argument maps are checked by
 * extension helpers and then passed on to Heap. SDK lifecycle events go out through
 * Delegate.sendInvocation. Their replies come back through handleResult into callbackStore, which
 * resumes the suspended invokeOnBridge. trackPageview stores each pageview in pageviewStore under
 * a random key, so later track, trackInteraction and reissue calls can refer to it. A delegate
 * must be set before attachRuntimeBridge or attachLogChannel, or they return false;
 * detachListeners undoes both.
 */
package io.heap.core.support

import android.content.Context

import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.contract.ActivityInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.logs.HeapLogger
import io.heap.core.logs.LogChannel
import io.heap.core.logs.LogLevel

import java.util.Date
import java.util.UUID

import kotlin.coroutines.suspendCoroutine

/**
 * As a RuntimeBridge it receives SDK lifecycle callbacks, and as a LogChannel it can take
 * HeapLogger output once attachLogChannel has installed it.
 */
class HeapBridgeSupport(private val context: Context) : RuntimeBridge, LogChannel {
    /**
     * Implemented by the framework side. When callbackId is null the call expects no reply, which
     * is how printLog uses it.
     */
    interface Delegate {
        /**
         * Sends a method invocation to the counterpart to the Heap Android SDK. If [callbackId] is non-null, then
         * the invocation is expecting a result; this result should be passed back by calling [handleResult].
         */
        fun sendInvocation(method: String, arguments: Map<*, *>?, callbackId: String?): Unit
    }

    /**
     * While null, invokeOnBridge fails at once with "No delegate", printLog drops messages, and
     * both attach methods return false.
     */
    var delegate: Delegate? = null
    /**
     * Read on every outgoing call and passed to callbackStore.add, so a change applies only to
     * invocations made after it.
     */
    var delegateTimeoutMillis: Long = 5000

    /**
     * Together with originalLogChannel, records what attachLogChannel replaced so that
     * detachListeners can put it back.
     */
    private var hasAttachedLogger = false
    private var originalLogChannel: LogChannel? = null
    /**
     * Disabled once the log channel is attached, as the debug message logged there states, to keep
     * it from logging recursively.
     */
    internal val pipelineLogger = PipelineLogger()
    internal val pageviewStore = BridgedPageviewStore()
    val callbackStore = CallbackStore()

    @Throws(UnknownMethodException::class, InvalidParametersException::class)
    fun handleInvocation(method: String, arguments: Map<Any, Any?>): Any? {
        // Each branch's value is the result handed back to the framework. Commands return null,
        // and query methods return the SDK value as it is.
        return when (method) {
            "startRecording" -> startRecording(arguments)
            "stopRecording" -> stopRecording(arguments)
            "track" -> track(arguments)
            "trackPageview" -> trackPageview(arguments)
            "trackInteraction" -> trackInteraction(arguments)
            "identify" -> identify(arguments)
            "resetIdentity" -> resetIdentity()
            "addUserProperties" -> addUserProperties(arguments)
            "addEventProperties" -> addEventProperties(arguments)
            "removeEventProperty" -> removeEventProperty(arguments)
            "clearEventProperties" -> clearEventProperties()
            "environmentId" -> environmentId()
            "userId" -> userId()
            "identity" -> identity()
            "sessionId" -> sessionId()
            "fetchSessionId" -> fetchSessionId()
            "attachRuntimeBridge" -> {
                // Bridge callbacks can only reach the framework through the delegate, so
                // registering without one is refused.
                if (delegate == null) {
                    false
                } else {
                    Heap.addRuntimeBridge(this)
                    true
                }
            }
            "heapLogger_logLevel" -> SupportLogger.logLevel()
            "heapLogger_setLogLevel" -> SupportLogger.setLogLevel(arguments, pipelineLogger)
            "heapLogger_log" -> SupportLogger.log(arguments, pipelineLogger)
            "attachLogChannel" -> {
                // Redirects the core Heap logger to this LogChannel so messages appear in the target framework.
                if (delegate != null && HeapLogger.logChannel != this) {
                    // These two messages are logged before the logger is disabled, so they still
                    // appear.
                    pipelineLogger.info("Attaching HeapLogger to HeapBridgeSupport. Messages will appear in the target framework.")
                    pipelineLogger.debug("Disabling log messages about HeapBridgeSupport to prevent recursive logging.")
                    pipelineLogger.enabled = false
                    hasAttachedLogger = true
                    // Saved before the overwrite. The `!= this` guard above keeps a second attach
                    // from saving this bridge as the original.
                    originalLogChannel = HeapLogger.logChannel
                    HeapLogger.logChannel = this
                    // Goes through HeapLogger, so it is the first message routed to the framework
                    // by printLog.
                    HeapLogger.info("Heap logger has been attached to the console.")
                    true
                } else {
                    // Returned when there is no delegate or the channel is already this bridge.
                    // Nothing is changed in that case.
                    false
                }
            }
            else -> {
                // An unrecognised method name is logged and then thrown, so the caller can report
                // it instead of getting a null result.
                pipelineLogger.debug("HeapBridgeSupport received an unknown method invocation: $method.")
                throw UnknownMethodException()
            }
        }
    }

    fun handleResult(callbackId: String, data: Any?, error: String?) {
        // callbackId should be an id that callbackStore.add produced in invokeOnBridge, because
        // the store routes data or error to that waiting continuation.
        callbackStore.dispatch(callbackId, data, error)
    }

    fun detachListeners() {
        // Unregisters first, so no further lifecycle callbacks reach this bridge.
        Heap.removeRuntimeBridge(this)

        // Restore originalLogChannel if we hijacked it.
        val previousChannel = originalLogChannel

        // Restores only if this bridge is still the active channel, so a channel installed by
        // someone else since then is left alone. The flags are not reset afterwards.
        if (hasAttachedLogger && HeapLogger.logChannel == this && previousChannel != null) {
            HeapLogger.logChannel = previousChannel
        }
    }

    private fun startRecording(arguments: Map<Any, Any?>): Any? {
        // A missing or invalid environmentId stops the call here, before anything is started.
        val envId = arguments.getRequiredString("environmentId",
            "HeapBridgeSupport.startRecording received an invalid environmentId and will not complete the bridged method call.",
            pipelineLogger)

        val options = arguments.getOptionalOptions(pipelineLogger)
        Heap.startRecording(context, envId, options)
        return null
    }

    private fun stopRecording(arguments: Map<Any, Any?>): Any? {
        // If deleteUser is absent, it defaults to false.
        val deleteUser = arguments.getOptionalBoolean("deleteUser", false)
        Heap.stopRecording(deleteUser)
        return null
    }

    private fun track(arguments: Map<Any, Any?>): Any? {
        val event = arguments.getRequiredString("event",
            "HeapBridgeSupport.track received an invalid event name will not complete the bridged method call.",
            pipelineLogger)

        val properties = arguments.getOptionalPropertyMap("properties",
            "HeapBridgeSupport.track received invalid properties and will not complete the bridged method call.",
            pipelineLogger)

        val timestamp = arguments.getOptionalTimestamp("track", pipelineLogger)
        val sourceLibrary = arguments.getOptionalSourceLibrary("track", pipelineLogger)
        // Resolves a pageview key sent by the framework through pageviewStore into a stored
        // Pageview.
        val pageview = arguments.getOptionalPageview("track", pageviewStore, pipelineLogger)

        Heap.track(event, properties, timestamp, sourceLibrary, pageview)

        return null
    }

    private fun trackPageview(arguments: Map<Any, Any?>): Map<String, Any?> {
        // A new key is made on every call, even if tracking returns nothing and the key is never
        // stored.
        val pageviewKey = UUID.randomUUID().toString()
        val properties = arguments.getPageviewProperties("trackPageview", pipelineLogger)
        val timestamp = arguments.getOptionalTimestamp("trackPageview", pipelineLogger)
        val sourceLibrary = arguments.getOptionalSourceLibrary("track", pipelineLogger)

        val deadKeys = arguments.getOptionalListOfStrings("deadKeys",
            "HeapBridgeSupport.trackPageview received an invalid list of dead keys and will not complete the bridged method call.",
            pipelineLogger)

        // Dead keys are dropped before tracking, and the framework is told which ones went.
        val removedKeys = pageviewStore.remove(deadKeys)

        // When Heap returns null, no pageview is stored and only the removed keys go back.
        Heap.trackPageview(
            properties,
            timestamp,
            sourceLibrary,
            this,
            pageviewKey
        )?.also {
            // Adding may prune older entries. Example: if removedKeys is [k1] and add returns
            // [k2], the reply holds "removedKeys" [k1, k2], so the framework can forget both.
            val prunedKeys = pageviewStore.add(it, pageviewKey)
            // Returning inside `also` leaves the whole function, so the fallback map below is only
            // reached when trackPageview returned null.
            return mapOf(
                "pageviewKey" to pageviewKey,
                "sessionId" to it.sessionId,
                "removedKeys" to removedKeys + prunedKeys
            )
        }

        return mapOf("removedKeys" to removedKeys)
    }

    private fun trackInteraction(arguments: Map<Any, Any?>): Any? {
        val interaction = arguments.getRequiredInteraction("trackInteraction", pipelineLogger)
        val nodes = arguments.getRequiredInteractionNodes("trackInteraction", pipelineLogger)

        val callbackName = arguments.getOptionalString("callbackName",
            "HeapBridgeSupport.trackInteraction received an invalid callback name and will not complete the bridged method call.",
            pipelineLogger)

        val timestamp = arguments.getOptionalTimestamp("trackInteraction", pipelineLogger)
        val sourceLibrary = arguments.getOptionalSourceLibrary("trackInteraction", pipelineLogger)
        val pageview = arguments.getOptionalPageview("trackInteraction", pageviewStore, pipelineLogger)

        val sourceProperties = arguments.getOptionalPropertyMap("sourceProperties",
            "HeapBridgeSupport.trackInteraction received invalid source properties and will not complete the bridged method call",
            pipelineLogger)

        // The interaction is a pair. A non-null first element selects one trackInteraction
        // overload; otherwise the second element is used.
        val interactionType = interaction.first
        if (interactionType != null) {
            Heap.trackInteraction(
                interactionType,
                nodes,
                callbackName,
                timestamp,
                sourceLibrary,
                pageview,
                sourceProperties = sourceProperties
            )
        } else {
            Heap.trackInteraction(
                interaction.second,
                nodes,
                callbackName,
                timestamp,
                sourceLibrary,
                pageview,
                sourceProperties = sourceProperties
            )
        }

        return null
    }

    private fun identify(arguments: Map<Any, Any?>): Any? {
        // The identity is required, so a missing value ends the call before Heap.identify is
        // reached.
        val identity = arguments.getRequiredString("identity",
            "HeapBridgeSupport.identify received an invalid identity and will not complete the bridged method call.",
            pipelineLogger)

        Heap.identify(identity)
        return null
    }

    private fun resetIdentity(): Any? {
        Heap.resetIdentity()
        return null
    }

    private fun addUserProperties(arguments: Map<Any, Any?>): Any? {
        // The properties are optional, so the call goes ahead with whatever the helper returns
        // when they are absent.
        val properties = arguments.getOptionalPropertyMap("properties",
            "HeapBridgeSupport.addUserProperties received invalid properties and will not complete the bridged method call.",
            pipelineLogger)

        Heap.addUserProperties(properties)
        return null
    }

    private fun addEventProperties(arguments: Map<Any, Any?>): Any? {
        val properties = arguments.getOptionalPropertyMap("properties",
            "HeapBridgeSupport.addEventProperties received invalid properties and will not complete the bridged method call.",
            pipelineLogger)

        Heap.addEventProperties(properties)
        return null
    }

    private fun removeEventProperty(arguments: Map<Any, Any?>): Any? {
        // Only a single property name is removed here; clearEventProperties removes them all.
        val name = arguments.getRequiredString("name",
            "HeapBridgeSupport.removeEventProperty received an invalid property name and will not complete the bridged method call.",
            pipelineLogger)

        Heap.removeEventProperty(name)
        return null
    }

    private fun clearEventProperties(): Any? {
        Heap.clearEventProperties()
        return null
    }

    private fun environmentId(): Any? {
        // This query and the ones below return the SDK value directly as the invocation result.
        return Heap.getEnvironmentId()
    }

    private fun userId(): Any? {
        return Heap.getUserId()
    }

    private fun identity(): Any? {
        return Heap.getIdentity()
    }

    private fun sessionId(): Any? {
        return Heap.getSessionId()
    }

    private fun fetchSessionId(): Any? {
        return Heap.fetchSessionId()
    }

    /**
     * Wraps an invocation from the Heap SDK to the target framework runtime bridge. Responses, if expected,
     * should be dispatched by calling [handleResult].
     *
     * Returns the value provided by the invocation's result callback.
     */
    private suspend fun invokeOnBridge(method: String, arguments: Map<String, Any?>): Any? {
        // The safe call skips evaluating its arguments when delegate is null, so no callback is
        // registered then. sendInvocation returns Unit and never null, so the elvis branch runs
        // only when there is no delegate.
        return suspendCoroutine { continuation ->
            delegate?.sendInvocation(method, arguments, callbackStore.add(delegateTimeoutMillis) {
                // Resumes with the Result given by callbackStore. A failure is rethrown to the
                // caller, where the try blocks below catch it.
                continuation.resumeWith(it)
            })
                ?: continuation.resumeWith(Result.failure(Throwable("No delegate")))
        }
    }

    // Runtime bridges

    override suspend fun onStartRecording(options: Options) {
        // Errors from the bridge are traced and swallowed, so a framework failure never reaches
        // the SDK's lifecycle handling.
        try {
            invokeOnBridge("didStartRecording", mapOf("options" to options.toMap()))
        } catch (e: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling start recording.", null, e)
        }
    }

    override suspend fun onStopRecording() {
        try {
            invokeOnBridge("didStopRecording", mapOf())
        } catch (e: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling stop recording.", null, e)
        }
    }

    override suspend fun onSessionStart(sessionId: String, timestamp: Date, foregrounded: Boolean) {
        try {
            // Timestamps are sent as epoch milliseconds from Date.time, the unit JavaScript Date
            // uses, as the key name indicates.
            invokeOnBridge("sessionDidStart", mapOf(
                "sessionId" to sessionId,
                "javascriptEpochTimestamp" to timestamp.time,
                "foregrounded" to foregrounded
            ))

        } catch (e: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling session start.", null, e)
        }
    }

    override suspend fun onApplicationForegrounded(timestamp: Date) {
        try {
            invokeOnBridge("applicationDidEnterForeground", mapOf(
                "javascriptEpochTimestamp" to timestamp.time
            ))
        } catch (e: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling application foregrounding.", null, e)
        }
    }

    override suspend fun onApplicationBackgrounded(timestamp: Date) {
        try {
            invokeOnBridge("applicationDidEnterBackground", mapOf(
                "javascriptEpochTimestamp" to timestamp.time
            ))
        } catch (e: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while handling application backgrounding.", null, e)
        }
    }

    /**
     * Activity changes are not forwarded to the framework.
     */
    override suspend fun onActivityForegrounded(activity: ActivityInfo, timestamp: Date) {
        // no-op
    }

    override suspend fun reissuePageview(pageview: Pageview, sessionId: String, timestamp: Date): Pageview? {
        val pageviewKey: String
        val result: Any?

        try {
            // A pageview that is not in the store was not created through this bridge, so there is
            // nothing to reissue and null is returned without calling out.
            pageviewKey = pageviewStore.keyOf(pageview) ?: return null
            result = invokeOnBridge("reissuePageview", mapOf(
                "pageviewKey" to pageviewKey,
                "sessionId" to sessionId,
                "javascriptEpochTimestamp" to timestamp.time
            ))
        } catch (e: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while attempting to reissue a pageview.", null, e)
            return null
        }

        try {
            // The reply must be a String key. Any other value or null means no reissue.
            val reissuedPageviewKey = result as? String ?: return null
            val reissuedPageview = pageviewStore.get(reissuedPageviewKey)

            // The key returned is not known to the store, so the failure is traced and null is
            // returned.
            if (reissuedPageview == null) {
                pipelineLogger.trace("Runtime bridge returned an unknown pageview key from reissuePageview.")
            }

            return reissuedPageview
        } catch (e: Throwable) {
            pipelineLogger.trace("Runtime bridge threw an error while attempting to reissue a pageview.", null, e)
        }

        return null
    }

    override fun printLog(logLevel: LogLevel, message: String, source: String?, throwable: Throwable?) {
        // The throwable is added after a blank line using its toString, not its stack trace.
        val fullMessage = if (throwable != null) "$message\n\n$throwable" else message
        // Levels are sent as the lowercase names produced by SupportLogger.logLevel, for example
        // WARN becomes "warn".
        val arguments = mutableMapOf("logLevel" to SupportLogger.logLevel(logLevel), "message" to fullMessage)

        if (source != null) {
            arguments["source"] = source
        }

        // Sent with a null callbackId, so no reply is expected. The message is dropped if there is
        // no delegate.
        delegate?.sendInvocation("heapLogger_log", arguments, null)
    }

    /**
     * Translates between LogLevel values and the lowercase strings the framework uses.
     */
    private object SupportLogger {
        fun log(arguments: Map<Any, Any?>, pipelineLogger: PipelineLogger): Any? {
            // Parsed by the same helper as setLogLevel, so both accept the same level strings.
            val level = arguments.getRequiredLogLevel("heapLogger_log", pipelineLogger)
            val message = arguments.getRequiredString("message",
                "HeapBridgeSupport.heapLogger_log received an invalid message and will not complete the bridged method call.",
                pipelineLogger)

            val source = arguments.getOptionalString("source",
                "HeapBridgeSupport.heapLogger_log received an invalid message and will not complete the bridged method call.",
                pipelineLogger)

            // The else branch covers NONE, so a message at that level is ignored.
            when (level) {
                LogLevel.ERROR -> HeapLogger.error(message, source)
                LogLevel.WARN -> HeapLogger.warn(message, source)
                LogLevel.INFO -> HeapLogger.info(message, source)
                LogLevel.DEBUG -> HeapLogger.debug(message, source)
                LogLevel.TRACE -> HeapLogger.trace(message, source)
                else -> {}
            }

            return null
        }

        fun setLogLevel(arguments: Map<Any, Any?>, pipelineLogger: PipelineLogger): Any? {
            // Changes the SDK-wide level, which also affects which messages reach printLog.
            HeapLogger.logLevel = arguments.getRequiredLogLevel("heapLogger_log", pipelineLogger)
            return null
        }

        /**
         * The default argument reports the current HeapLogger level. printLog passes a message's
         * level instead. Since the `when` has no else, every LogLevel must map to a string here.
         */
        fun logLevel(level: LogLevel = HeapLogger.logLevel): String = when (level) {
            LogLevel.ERROR -> "error"
            LogLevel.WARN -> "warn"
            LogLevel.INFO -> "info"
            LogLevel.DEBUG -> "debug"
            LogLevel.TRACE -> "trace"
            LogLevel.NONE -> "none"
        }
    }
}
