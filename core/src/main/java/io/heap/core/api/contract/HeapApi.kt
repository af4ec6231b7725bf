package io.heap.core.api.contract

import io.heap.core.Options
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.contentsquare.contract.ContentsquareMethods
import io.heap.core.web.contract.SessionExtender
import java.util.Date

/**
 * This interface is used to contain the full 1st party api that is available to customers.
 */
interface HeapApi : ContentsquareMethods {
    /**
     * Configure the SDK with the provided options.
     *
     * @param envId environment id
     * @param options options
     * @param timestamp the desired date for the event
     */
    fun startRecording(
        envId: String,
        options: Options,
        timestamp: Date = Date()
    )

    /**
     * Turns off the SDK.
     *
     * @param deleteUser Whether the user should be deleted.
     */
    fun stopRecording(
        deleteUser: Boolean = false
    )

    /**
     * Tracks an event.
     *
     * @param event the name of the event to track
     * @param properties the optional properties associated with the event
     * @param timestamp date of the event (default: current time)
     */
    fun track(
        event: String,
        properties: Map<String, Any?> = emptyMap(),
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null
    )

    /**
     * Links the current user with a 3rd party identifier, such as an email address.
     *
     * @param identity the identity with which to associate the current user
     * @param timestamp the timestamp for the identify call
     */
    fun identify(identity: String, timestamp: Date = Date())

    /**
     * Resets the current identity.
     */
    fun resetIdentity(timestamp: Date = Date())

    /**
     * Adds on user properties to existing user properties.
     *
     * @param properties the properties and their associated values
     */
    fun addUserProperties(properties: Map<String, Any?>)

    /**
     * Adds event properties to include with tracked events.
     *
     * @param properties event properties to add
     */
    fun addEventProperties(properties: Map<String, Any?>)

    /**
     * Removes a specific event property from future tracked events.
     *
     * @param name the property name
     */
    fun removeEventProperty(name: String)

    /**
     * Clears all event properties.
     */
    fun clearEventProperties()

    /**
     * These are nullable, so callers must handle a missing user, identity or environment id.
     */
    val userId: String?
    val identity: String?
    val environmentId: String?
    val sessionExtender: SessionExtender

    /**
     * Both session lookups take the timestamp to evaluate against and may return null instead of a
     * session id.
     */
    fun getSessionId(timestamp: Date = Date()): String?
    fun fetchSessionId(timestamp: Date = Date()): String?

    /**
     * Extends the current session by the given duration.
     */
    fun extendCurrentSession(duration: Long)

    /**
     * Add a source
     *
     * @param source     The source to add
     * @param isDefault  Whether the source should be set as the default source
     */
    fun addSource(source: Source, isDefault: Boolean = false, timestamp: Date = Date())
    /**
     * Sources are removed by name rather than by instance, unlike runtime bridges, so the name
     * must match the added source.
     */
    fun removeSource(name: String)

    /**
     * Add a RuntimeBridge instance
     *
     * @param bridge     The RuntimeBridge to add
     */
    fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date = Date())

    /**
     * Remove a RuntimeBridge instance
     *
     * @param bridge     The RuntimeBridge to remove
     */
    fun removeRuntimeBridge(bridge: RuntimeBridge)

    /**
     * This is the standard pageview tracking method.
     *
     * @return A pageview object, or null
     */
    fun trackPageview(
        properties: PageviewProperties,
        timestamp: Date,
        sourceLibrary: SourceInfo?,
        bridge: RuntimeBridge?,
        userInfo: Any?
    ): Pageview?

    fun uncommittedInteractionEvent(
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? =null): InteractionEvent?

    /**
     * Track a generic interaction on the nodes. This can be used for application specific callbacks.
     *
     * @param interactionType   interaction type of the tapped event
     * @param interactionCustomType  interaction custom type of the tapped event
     * @param nodes             nodes involved in the interaction. [0] the list should be the node generating the event
     *                          followed by all descendant nodes that we want to provide simple node information for
     * @param callbackName      callback name for the interaction
     * @param timestamp         timestamp for the event
     * @param sourceInfo        the source information metadata. null if no sources
     * @param pageview          the pageview which the event is related to. null if no pageview is in progress
     * @param activeContexts    active contexts, or null if there are none
     * @param sourceProperties  the source properties to track
     */
    fun trackInteraction(
        interactionType: InteractionType?,
        interactionCustomType: String?,
        nodes: List<NodeInfo>,
        callbackName: String? = null,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>?,
        sourceProperties: Map<String, Any?> = emptyMap()
    )

    /**
     * Either list may be empty. sourceInfo, pageview and activeContexts have no defaults, so
     * callers pass null explicitly when absent.
     */
    fun trackComponentTransition(
        invisibleToVisibleComponents: List<NodeInfo>,
        visibleToInvisibleComponents: List<NodeInfo>,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>?
    )

    /**
     * Unlike most methods here, timestamp has no default, so the caller must always supply the
     * event time.
     */
    fun trackNotificationInteraction(
        properties: NotificationInteractionProperties,
        timestamp: Date,
        sourceInfo: SourceInfo?
    )

    /**
     * Applies the current mask text options.
     */
    fun applyMaskTextOptions(timestamp: Date)

    /**
     * This overload takes an opt-in flag instead of an environment id and options. Kotlin selects
     * the overload by argument types.
     */
    fun startRecording(
        optedIn: Boolean,
        timestamp: Date = Date()
    )

    /**
     * Both environmentId and options are non-null, so callers must have both values before
     * applying options.
     */
    fun applyOptions(
        environmentId: String,
        options: Options,
        timestamp: Date = Date()
    )

    /**
     * A default Date() is created at each call, so an omitted timestamp records the moment of the
     * call.
     */
    fun pause(timestamp: Date = Date())

    /**
     * As with pause, an omitted timestamp defaults to the moment of the call.
     */
    fun resume(timestamp: Date = Date())

    /**
     * An omitted timestamp defaults to a new Date() created at call time.
     */
    fun optIn(timestamp: Date = Date())

    /**
     * An omitted timestamp defaults to a new Date() created at call time.
     */
    fun optOut(timestamp: Date = Date())
}
