/*
 * Records a user's interaction with a notification. When invoked, it assembles a track message
 * from the captured environment snapshot, the library, application and device info in
 * heapApi.infoBuilder, the session and an optional pageview. It attaches a NotificationInteraction
 * event holding whichever notification fields are set. It then schedules a task on the persistence
 * executor that stores the message as pending and traces it. Unlike component transitions, the
 * visibility state is supplied by the caller instead of being read globally.
 */
package io.heap.core.api

import com.google.protobuf.Timestamp
import io.heap.core.api.model.NotificationInteractionProperties
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.transform.TransformableEvent
import java.util.Date

/**
 * Builds a [TrackProtos.NotificationInteraction] event message from the provided
 * [NotificationInteractionProperties] and queues it up on the [HeapApiImpl.persistenceExecutor].
 *
 * @param heapApi - The HeapApiImpl instance
 * @param environment - The [EnvironmentStateProtos.EnvironmentState] instance
 * @param timestamp - The timestamp of the event
 * @param sourceLibraryInfo - The [CommonProtos.LibraryInfo] instance
 * @param unattributedPageviewInfo - The [CommonProtos.PageviewInfo] instance
 * @param appVisibilityState - The [TrackProtos.Event.AppVisibility] instance
 * @param properties - The [NotificationInteractionProperties] instance
 * @param session - The [CommonProtos.SessionInfo] instance
 * @param event - The [TransformableEvent] instance
 */
internal class NotificationInteractionTrackAction(
    private val heapApi: HeapApiImpl,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val timestamp: Date,
    private val sourceLibraryInfo: CommonProtos.LibraryInfo?,
    private val unattributedPageviewInfo: CommonProtos.PageviewInfo?,
    private val appVisibilityState: TrackProtos.Event.AppVisibility,
    private val properties: NotificationInteractionProperties,
    private val session: CommonProtos.SessionInfo,
    private val event: TransformableEvent
): () -> Unit {
    override fun invoke() {
        val messageBuilder = TrackProtos.Message.newBuilder().apply {
            // A new random id is drawn on every invoke, so each run yields a separate message.
            this.id = IdGenerator.randomID()
            this.envId = environment.envId
            this.userId = environment.userId
            // Identity is set only when present, so a user without one gets no identity field.
            if (environment.hasIdentity()) {
                this.identity = environment.identity
            }

            // The event time is the supplied timestamp, converted with buildTimeFromDate, not the
            // moment invoke runs.
            this.time = Timestamp.newBuilder().buildTimeFromDate(timestamp)
            this.baseLibrary = heapApi.infoBuilder.baseLibraryInfo
            this.application = heapApi.infoBuilder.applicationInfo
            this.device = heapApi.infoBuilder.deviceInfo
            if (sourceLibraryInfo != null) {
                this.sourceLibrary = sourceLibraryInfo
            }
            this.sessionInfo = this@NotificationInteractionTrackAction.session
            // This pageview is the caller's unattributed one and may be null, in which case the
            // message has no pageview.
            if (unattributedPageviewInfo != null) {
                this.pageviewInfo = unattributedPageviewInfo
            }
            // Environment properties are converted with toValueMap and copied from this snapshot,
            // so later environment changes do not reach this message.
            this.putAllProperties(environment.propertiesMap.toValueMap())
        }

        val eventBuilder = TrackProtos.Event.newBuilder()

        eventBuilder.setAppVisibilityState(appVisibilityState)
        val notificationInteractionBuilder = TrackProtos.NotificationInteraction.newBuilder()
        // Null fields are skipped because generated protobuf setters throw on null, and a missing
        // field stays unset rather than empty.
        properties.titleText?.let { notificationInteractionBuilder.setTitleText(it) }
        properties.bodyText?.let { notificationInteractionBuilder.setBodyText(it) }
        properties.category?.let { notificationInteractionBuilder.setCategory(it) }
        properties.componentOrClassName?.let { notificationInteractionBuilder.setComponentOrClassName(it) }
        properties.action?.let { notificationInteractionBuilder.setAction(it) }
        // Source is set on every message, unlike the optional text fields, using the kind of the
        // properties' source.
        notificationInteractionBuilder.setSource(properties.source.kind)
        eventBuilder.setNotificationInteraction(notificationInteractionBuilder.build())
        messageBuilder.event = eventBuilder.build()

        // Storage runs later on the persistence executor, keyed by the passed session's ID.
        heapApi.persistenceExecutor.execute {
            // The pending message is stored under the env id, user id and session id from the
            // snapshot, together with the event timestamp and the transformable event.
            heapApi.dataStoreSdkOperations.insertPendingMessage(
                environment.envId,
                environment.userId,
                session.id,
                timestamp,
                messageBuilder,
                event)
            // The builder is built a second time here only to produce the trace text, after the
            // insert has been requested.
            HeapLogger.trace { "Committed notification interaction event message:\n ${messageBuilder.build()}" }
        }
    }
}
