/*
 * Builds a pageview message from the environment, the active session and the last pageview, then
 * stores it as a pending message together with the event that transforms will later process. The
 * same timestamp keys the stored row and sets the message time, so the two always agree.
 */
package io.heap.core.api

import com.google.protobuf.Empty
import com.google.protobuf.Timestamp
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.common.proto.CommonProtos
import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toValueMap
import io.heap.core.transform.TransformableEvent
import java.util.Date

/**
 * All message inputs arrive as constructor values; invoke reads nothing else except heapApi's SDK
 * store operations and its info builder.
 */
internal class PendingMessageInsert(
    private val heapApi: HeapApiImpl,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val activeSession: CommonProtos.SessionInfo,
    private val timestamp: Date,
    private val transformableEvent: TransformableEvent,
    private val lastPageviewInfo: CommonProtos.PageviewInfo,
    private val sourceLibrary: SourceInfo?
) : () -> Unit {
    /**
     * Identity is set only when the environment has one, and the source library only when both it
     * and its library info are non-null; otherwise those fields keep their builder defaults.
     */
    override fun invoke() {
        heapApi
            .dataStoreSdkOperations
            .insertPendingMessage(
                environment.envId,
                environment.userId,
                activeSession.id,
                timestamp,
                TrackProtos.Message.newBuilder()
                    // The message reuses the id of lastPageviewInfo.
                    .setId(lastPageviewInfo.id)
                    .setEnvId(environment.envId)
                    .setUserId(environment.userId)
                    .apply { if (environment.hasIdentity()) { identity = environment.identity } }
                    .setTime(Timestamp.newBuilder().buildTimeFromDate(timestamp))
                    .setBaseLibrary(heapApi.infoBuilder.baseLibraryInfo)
                    .setApplication(heapApi.infoBuilder.applicationInfo)
                    .setDevice(heapApi.infoBuilder.deviceInfo)
                    .apply {
                        // The this@PendingMessageInsert qualifier is needed because inside the
                        // builder's apply a bare sourceLibrary names the builder's own field, not
                        // this constructor value.
                        this@PendingMessageInsert.sourceLibrary?.toLibraryInfo()?.let { sourceLibrary = it }
                    }
                    .setSessionInfo(activeSession)
                    .setPageviewInfo(lastPageviewInfo)
                    .putAllProperties(environment.propertiesMap.toValueMap())
                    // Pageviews do not have additional properties
                    .setPageview(Empty.getDefaultInstance()),
                transformableEvent
            )
    }
}
