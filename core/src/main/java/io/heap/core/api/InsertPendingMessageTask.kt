package io.heap.core.api

import com.google.protobuf.Timestamp
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toValueMap
import io.heap.core.state.model.Outcomes
import io.heap.core.transform.TransformableEvent
import java.util.Date

/**
 * Inserts a pending [TrackProtos.Message] carrying a [TrackProtos.VersionChange] event into the
 * database.
 *
 * @param api the [HeapApiImpl] instance.
 * @param environment the [EnvironmentStateProtos.EnvironmentState] that is in context.
 * @param activeSession the active [CommonProtos.SessionInfo] being tracked.
 * @param timestamp the timestamp that corresponds to the time the event occurred.
 * @param event a [TransformableEvent] that describes the event that occurred.
 * @param unattributedPageviewInfo the [CommonProtos.PageviewInfo] attached to the message.
 * @param outcomes an instance of [Outcomes] that pertains to the current unit of work.
 */
internal class InsertPendingMessageTask(
    private val api: HeapApiImpl,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val activeSession: CommonProtos.SessionInfo,
    private val timestamp: Date,
    private val event: TransformableEvent,
    private val unattributedPageviewInfo: CommonProtos.PageviewInfo?,
    private val outcomes: Outcomes
) : () -> Unit {
    /**
     * Builds and stores one VersionChange message; the same timestamp is both the stored row time
     * and the message time, so the two always agree.
     */
    override fun invoke() {
        api.dataStoreSdkOperations.insertPendingMessage(
            environment.envId,
            environment.userId,
            activeSession.id,
            timestamp,
            TrackProtos.Message.newBuilder().apply {
                // Every invocation gets a fresh random id, so running the task twice stores two
                // distinct messages.
                setId(IdGenerator.randomID())
                setEnvId(environment.envId)
                setUserId(environment.userId)
                // Identity is copied only when the environment has one; otherwise the field stays
                // unset.
                if (environment.hasIdentity()) {
                    setIdentity(environment.identity)
                }
                setTime(Timestamp.newBuilder().buildTimeFromDate(timestamp))
                setBaseLibrary(api.infoBuilder.baseLibraryInfo)
                setApplication(api.infoBuilder.applicationInfo)
                setDevice(api.infoBuilder.deviceInfo)
                setSessionInfo(activeSession)
                unattributedPageviewInfo?.let { setPageviewInfo(it) }
                putAllProperties(environment.propertiesMap.toValueMap())
                setEvent(
                    TrackProtos.Event.newBuilder().apply {
                        // Visibility is read from the manager when the task runs, not as of
                        // timestamp.
                        setAppVisibilityState(AppVisibilityManager.appVisibilityState.appVisibility)
                        setVersionChange(
                            TrackProtos.VersionChange.newBuilder().apply {
                                // Previous version is set only when outcomes observed one;
                                // otherwise the field is left unset.
                                outcomes.lastObservedVersion?.let { setPreviousVersion(it) }
                                // Read from infoBuilder.applicationInfo, as the application
                                // field above is.
                                setCurrentVersion(api.infoBuilder.applicationInfo)
                            }.build()
                        )
                    }.build()
                )
            },
            event
        )
    }
}
