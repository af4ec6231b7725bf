/*
 * Runs as a no-argument function: it first hands already computed update results to
 * HeapApiImpl.handleChanges, then builds a TrackProtos.Message that carries a component transition
 * event, and stores that message in the data store. The message takes its env and user ids from
 * the environment, its library, application and device info from heapApi.infoBuilder, and its
 * session and pageview info from the constructor. Both NodeInfo lists are turned into proto nodes
 * with toNode.
 */
package io.heap.core.api

import com.google.protobuf.Timestamp

import io.heap.core.api.model.NodeInfo
import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.UpdateResults

import java.util.Date

// Applies pending state changes, then stores a component transition event as a pending message.
internal class TrackComponentTransitionAction(
    private val heapApi: HeapApiImpl,
    private val updateResults: UpdateResults,
    private val timestamp: Date,
    private val currentSources: Map<String, Source>,
    private val currentRuntimeBridges: List<RuntimeBridge>,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val session: TrackProtos.SessionInfo,
    private val sourceLibraryInfo: CommonProtos.LibraryInfo?,
    private val activeContexts: List<NodeInfo>?,
    private val resolvedPageviewInfo: TrackProtos.PageviewInfo,
    private val invisibleToVisibleComponents: List<NodeInfo>,
    private val visibleToInvisibleComponents: List<NodeInfo>
) : () -> Unit {

    override fun invoke() {
        // This runs before the message is built and inserted, so any handling of updateResults
        // happens ahead of the new pending message.
        heapApi.handleChanges(
            updateResults,
            timestamp,
            currentSources,
            currentRuntimeBridges
        )

        val message = TrackProtos.Message.newBuilder().apply {
            // A fresh random id is made on each invoke, so running the same action twice yields
            // two distinct messages.
            id = IdGenerator.randomID()
            envId = environment.envId
            userId = environment.userId
            time = Timestamp.newBuilder().buildTimeFromDate(timestamp)
            baseLibrary = heapApi.infoBuilder.baseLibraryInfo
            application = heapApi.infoBuilder.applicationInfo
            device = heapApi.infoBuilder.deviceInfo

            // The source library is set only when present, because generated protobuf builder
            // setters reject null.
            sourceLibraryInfo?.let {
                sourceLibrary = it
            }

            // A null list and an empty list both leave the message with no active contexts.
            activeContexts?.also {
                this.addAllActiveContexts(it.map(NodeInfo::toNode))
            }
            // The name is qualified with the outer class so that, inside the builder's apply
            // scope, it resolves to the constructor property.
            sessionInfo = this@TrackComponentTransitionAction.session
            pageviewInfo = resolvedPageviewInfo
            // Environment properties are converted with toValueMap before being copied into the
            // message's property map.
            putAllProperties(environment.propertiesMap.toValueMap())

            event = TrackProtos.Event.newBuilder().apply {
                // Visibility is read from AppVisibilityManager when invoke runs, not when the
                // action was constructed.
                appVisibilityState = AppVisibilityManager.appVisibilityState.appVisibility
                componentTransition = TrackProtos.ComponentTransition.newBuilder().apply {
                    addAllInvisibleToVisible(invisibleToVisibleComponents.map(NodeInfo::toNode))
                    addAllVisibleToInvisible(visibleToInvisibleComponents.map(NodeInfo::toNode))
                }.build()
            }.build()
        }.build()
        // The pending message is stored under env id, user id, session id and the event timestamp.
        heapApi.dataStoreSdkOperations.insertPendingMessage(
            environment.envId,
            environment.userId,
            session.id,
            timestamp,
            message
        )
        HeapLogger.trace { "Tracked component transition:\n$message" }
    }
}
