package io.heap.core.api.contract

import io.heap.core.HeapJsSettings
import io.heap.core.Options
import io.heap.core.api.model.InteractionEvent
import io.heap.core.api.model.InteractionType
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import java.util.Date

/**
 * Timestamp defaults are Date() evaluated at each call, so an omitted timestamp is the moment of
 * that call. In trackInteraction and trackComponentTransition, defaulted parameters come before
 * required ones, so skipping a default means passing the later arguments by name.
 * uncommittedInteractionEvent returns an event that reaches the data store only after it is
 * committed and its pageview and visibility info are set.
 */
internal interface HeapApi {
    /**
     * Start recording from the provided environment id.
     */
    fun startRecording(envId: String, options: Options, timestamp: Date = Date())

    /**
     * Stop recording.
     */
    fun stopRecording()

    /**
     * Track an event.
     */
    fun track(
        event: String,
        properties: Map<String, Any?> = emptyMap(),
        timestamp: Date = Date(),
        sourceInfo: SourceInfo? = null,
        pageview: Pageview? = null
    )

    /**
     * Identify a user's identity.
     */
    fun identify(identity: String, timestamp: Date = Date())

    /**
     * Reset a user's identity.
     */
    fun resetIdentity(timestamp: Date = Date())

    /**
     * Add a set of user properties.
     */
    fun addUserProperties(properties: Map<String, Any?>)

    /**
     * Add a set of event properties.
     */
    fun addEventProperties(properties: Map<String, Any?>)

    /**
     * Remove an event property.
     */
    fun removeEventProperty(name: String)

    /**
     * Clear all event properties.
     */
    fun clearEventProperties()

    /**
     * Get the current anonymous ID.
     */
    fun getUserId(): String?

    /**
     * Get the current identity for this user.
     */
    fun getIdentity(): String?

    /**
     * Get the current session ID, which may be null.
     */
    fun getSessionId(timestamp: Date = Date()): String?

    /**
     * Fetch the current session ID.
     */
    fun fetchSessionId(timestamp: Date = Date()): String?

    /**
     * Extend a specific session up to the preferred expiration date.
     */
    fun extendSpecificSession(
        sessionId: String,
        preferredExpirationDate: Date,
        timestamp: Date = Date()
    )

    /**
     * Add a new event source.
     */
    fun addSource(source: Source, isDefault: Boolean = false, timestamp: Date = Date())

    /**
     * Remove an event source by name.
     */
    fun removeSource(name: String)

    /**
     * Add a runtime bridge to the Heap API.
     */
    fun addRuntimeBridge(bridge: RuntimeBridge, timestamp: Date = Date())

    /**
     * Remove a runtime bridge from the Heap API.
     */
    fun removeRuntimeBridge(bridge: RuntimeBridge)

    /**
     * Track a logical pageview.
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
        pageview: Pageview? = null
    ): InteractionEvent?

    /**
     * Tag an interaction as well as the components associated with that interaction.
     */
    fun trackInteraction(
        interactionType: InteractionType?,
        interactionCustomType: String?,
        nodes: List<NodeInfo>,
        callbackName: String? = null,
        timestamp: Date = Date(),
        sourceInfo: SourceInfo?,
        pageview: Pageview?,
        activeContexts: List<NodeInfo>?
    )

    /**
     * Track a component transition.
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
     * Unlike most members here, timestamp has no default, so every caller must supply it.
     */
    fun addHeapJsSettings(heapJsSettings: HeapJsSettings, timestamp: Date)
}
