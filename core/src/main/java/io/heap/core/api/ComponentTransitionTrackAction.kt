/*
 * Turns one batch of component visibility changes into a track message and hands it, still as a
 * builder, to a ComponentTransitionAction queued on the persistence executor. The class is a
 * function object: the constructor captures a snapshot of environment, session, pageview and the
 * two component lists, and invoke does the work. The message is assembled on whatever thread calls
 * invoke, and only the queued ComponentTransitionAction runs on the executor.
 */
package io.heap.core.api

import com.google.protobuf.Timestamp
import io.heap.core.api.model.NodeInfo
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toValueMap
import io.heap.core.transform.TransformableEvent
import java.util.Date

/**
 *  Builds a track message for a component transition, such as cells or views transitioning between
 *  visible and invisible, and queues it up on the [HeapApiImpl.persistenceExecutor].
 *
 *  @param timestamp The time of the component transition.
 */
internal class ComponentTransitionTrackAction(
    private val heapApi: HeapApiImpl,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val timestamp: Date,
    private val sourceLibraryInfo: CommonProtos.LibraryInfo?,
    private val activeContexts: List<NodeInfo>?,
    private val resolvedPageviewInfo: CommonProtos.PageviewInfo?,
    private val invisibleToVisibleComponents: List<NodeInfo>,
    private val visibleToInvisibleComponents: List<NodeInfo>,
    private val session: CommonProtos.SessionInfo,
    private val event: TransformableEvent
): () -> Unit {

    override fun invoke() {
        val messageBuilder = TrackProtos.Message.newBuilder().apply {
            // Each call draws a fresh random id, so invoking the same action twice produces two
            // distinct messages.
            this.id = IdGenerator.randomID()
            this.envId = environment.envId
            this.userId = environment.userId
            // Identity is copied only when the environment has one, so anonymous users leave the
            // field unset rather than carrying a default value.
            if (environment.hasIdentity()) {
                this.identity = environment.identity
            }

            this.time = Timestamp.newBuilder().buildTimeFromDate(timestamp)
            this.baseLibrary = heapApi.infoBuilder.baseLibraryInfo
            this.application = heapApi.infoBuilder.applicationInfo
            this.device = heapApi.infoBuilder.deviceInfo
            if (sourceLibraryInfo != null) {
                this.sourceLibrary = sourceLibraryInfo
            }
            if (activeContexts != null) {
                // A null context list adds nothing, which is the same as passing an empty list;
                // the order of contexts is kept.
                this.addAllActiveContexts(activeContexts.map { it.toNode() })
            }
            this.sessionInfo = this@ComponentTransitionTrackAction.session
            if (resolvedPageviewInfo != null) {
                this.pageviewInfo = resolvedPageviewInfo
            }
            this.putAllProperties(environment.propertiesMap.toValueMap())
        }

        val eventBuilder = TrackProtos.Event.newBuilder()

        // Visibility is read from the shared AppVisibilityManager when invoke runs, not captured
        // with the other constructor inputs.
        eventBuilder.setAppVisibilityState(AppVisibilityManager.appVisibilityState.appVisibility)
        val componentTransitionBuilder = TrackProtos.ComponentTransition.newBuilder().apply {
            // Either list may be empty, and each keeps its order.
            this.addAllInvisibleToVisible(invisibleToVisibleComponents.map { it.toNode() })
            this.addAllVisibleToInvisible(visibleToInvisibleComponents.map { it.toNode() })
        }
        eventBuilder.setComponentTransition(componentTransitionBuilder.build())
        messageBuilder.event = eventBuilder.build()

        // The builder goes on unbuilt and is shared with the queued task, so nothing here touches
        // it after this call.
        heapApi.persistenceExecutor.execute(
            ComponentTransitionAction(
            heapApi,
            environment,
            session,
            timestamp,
            messageBuilder,
            event
        ))
    }
}
