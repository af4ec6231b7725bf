/*
 * Builds a custom track event message and queues it for storage. invoke builds the Message on the
 * caller's thread, then hands the pending-message insert to the persistence executor, so invoke
 * returns before the write runs. The message holds the environment ids and identity, the time,
 * library, application and device info, the active session and pageview, and the environment
 * properties. Its Event holds the custom name, the sanitized properties and the app visibility.
 */
package io.heap.core.api

import com.google.protobuf.Timestamp
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.common.proto.CommonProtos.LibraryInfo
import io.heap.core.common.proto.CommonProtos.PageviewInfo
import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Event
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.transform.TransformableEvent
import java.util.Date

internal class TrackEventAction(
  private val heapApi: HeapApiImpl,
  private val environment: EnvironmentState,
  private val timestamp: Date,
  private val sourceLibraryInfo: LibraryInfo?,
  private val resolvedPageviewInfo: PageviewInfo?,
  private val event: String,
  private val sanitizedProperties: Map<String, String>,
  private val session: SessionInfo,
  private val transformableEvent: TransformableEvent
) : () -> Unit {

  override fun invoke() {
    // Building happens before the executor hop, so app visibility is read when invoke runs, not
    // when the row is written.
    val messageBuilder =
      buildTrackMessage(
        environment,
        timestamp,
        sourceLibraryInfo,
        resolvedPageviewInfo,
        event,
        sanitizedProperties
      )

    // insert the message into the database asynchronously
    heapApi.persistenceExecutor.execute {
      // The captured builder is local to invoke, so no other code in this class changes it before
      // the queued insert uses it.
      heapApi.dataStoreSdkOperations.insertPendingMessage(
        environment.envId,
        environment.userId,
        session.id,
        timestamp,
        messageBuilder,
        transformableEvent
      )

      HeapLogger.trace { "Committed custom event message:\n ${messageBuilder.build()}" }
    }
  }

  private fun buildTrackMessage(
    environmentState: EnvironmentState,
    timeOfCreation: Date,
    sourceLibraryInfo: LibraryInfo?,
    pageviewInfo: PageviewInfo?,
    event: String,
    sanitizedProperties: Map<String, String>
  ): Message.Builder {
    val messageBuilder = Message.newBuilder()
    messageBuilder.id = IdGenerator.randomID()
    messageBuilder.envId = environmentState.envId
    messageBuilder.userId = environmentState.userId
    if (environmentState.hasIdentity()) {
      // invoke passes the environment field as environmentState, so the check and this read use
      // the same object.
      messageBuilder.identity = environment.identity
    }
    messageBuilder.time = Timestamp.newBuilder().buildTimeFromDate(timeOfCreation)
    messageBuilder.baseLibrary = heapApi.infoBuilder.baseLibraryInfo
    messageBuilder.application = heapApi.infoBuilder.applicationInfo
    messageBuilder.device = heapApi.infoBuilder.deviceInfo
    if (sourceLibraryInfo != null) {
      messageBuilder.sourceLibrary = sourceLibraryInfo
    }
    // The message's session comes from the environment's active session, while the session field
    // only keys the stored row.
    messageBuilder.sessionInfo = environmentState.activeSession
    messageBuilder.pageviewInfo = pageviewInfo

    // Environment-wide properties go on the message, and the call's own sanitized properties go on
    // the custom event below.
    messageBuilder.putAllProperties(environmentState.propertiesMap.toValueMap())

    val eventBuilder = Event.newBuilder()
    // This is read from the shared AppVisibilityManager state at build time.
    eventBuilder.appVisibilityState = AppVisibilityManager.appVisibilityState.appVisibility
    val customBuilder = Event.Custom.newBuilder()
    customBuilder.name = event
    customBuilder.putAllProperties(sanitizedProperties.toValueMap())
    eventBuilder.custom = customBuilder.build()
    messageBuilder.event = eventBuilder.build()
    return messageBuilder
  }
}
