/*
 * Records a custom event. It rejects an empty event name or one longer than 1024 code units,
 * renews an expired session, and stops if no environment is loaded. Pageview info is resolved on
 * the calling thread, and current sources and bridges are copied. A task on the data store
 * executor then applies the state changes, builds the track message and stores it as pending.
 */
package io.heap.core.api

import com.google.protobuf.Timestamp
import io.heap.core.api.plugin.model.Pageview
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.api.plugin.util.PageviewResolver
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.util.IdGenerator
import io.heap.core.common.util.buildTimeFromDate
import io.heap.core.common.util.sanitizeProperties
import io.heap.core.common.util.toValueMap
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.State
import kotlinx.coroutines.runBlocking
import java.util.Date

internal class TrackAction(
  private val properties: Map<String, Any>,
  private val event: String,
  private val heapApi: HeapApiImpl,
  private val timestamp: Date,
  private val sourceInfo: SourceInfo?,
  private val pageview: Pageview?
) : () -> Unit {

  override fun invoke() {
    val sanitizedProperties = properties.sanitizeProperties()
    // The heap api `track` method shouldn't be called with an empty event name
    if (event.isEmpty()) {
      return HeapLogger.debug("Event name is empty. Ignoring call to Heap.track.")
    }

    // String.length counts UTF-16 code units, so a single emoji adds two toward the limit.
    if (event.length > 1024) {
      return HeapLogger.debug(
          "Event name is too long, exceeds 1024 UTF-16 code units. " +
              "Ignoring call to Heap.track.")
    }

    // Renew the session if it has expired
    val updateResults = heapApi.stateManager.renewExpiredSession(true, timestamp)
    // Avoid tracking events if there is no environment loaded
    if (heapApi.stateManager.currentState() == State.EMPTY) {
      // This check runs after renewal, so it sees the state that renewExpiredSession left behind.
      return HeapLogger.debug("No current environment loaded. Event will not be tracked.")
    }

    // Taking the environment from the post-renewal state means a renewed session's ids and session
    // info go on the message.
    val environment = updateResults.current.environment
    val activeSession = environment.activeSession
    // Capture the source Library info if present
    val sourceLibraryInfo = sourceInfo?.toLibraryInfo()
    // runBlocking holds the caller until resolution finishes, so the executor task captures a
    // finished value.
    val resolvedPageviewInfo = runBlocking {
      PageviewResolver.resolvePageviewInfo(
          updateResults.current, heapApi.sourceManager, pageview, sourceInfo?.name, timestamp)
    }
    // Snapshot the sources and bridges before handing off to the executor
    val sources = heapApi.sourceManager.currentSources.toMap()
    val bridges = heapApi.sourceManager.currentRuntimeBridges.toList()
    // Submit message to executor service
    heapApi.dataStoreExecutor.execute {
      // Running handleChanges first on the same executor processes the renewal's state changes
      // before this event is stored.
      heapApi.handleChanges(
          updateResults = updateResults, timestamp = timestamp, sources = sources,
          bridges = bridges)
      // Construct a track message for the event and add it to the pending messages
      val messageBuilder = TrackProtos.Message.newBuilder()
          .setId(IdGenerator.randomID())
          .setEnvId(environment.envId)
          .setUserId(environment.userId)
          .setTime(buildTimeFromDate(Timestamp.newBuilder(), timestamp))
          .setBaseLibrary(heapApi.infoBuilder.baseLibraryInfo)
          .setApplication(heapApi.infoBuilder.applicationInfo)
          .setDevice(heapApi.infoBuilder.deviceInfo)

      sourceLibraryInfo?.let { messageBuilder.sourceLibrary = it }
      messageBuilder.apply {
        sessionInfo = environment.activeSession
        pageviewInfo = resolvedPageviewInfo
        // Environment-level properties go on the message itself, while the caller's sanitized
        // properties go on the custom event below.
        putAllProperties(environment.propertiesMap.toValueMap())
      }
      messageBuilder.event = TrackProtos.Event.newBuilder().apply {
        // Visibility is read when the executor runs the task, not when track was called.
        appVisibilityState = AppVisibilityManager.appVisibilityState.appVisibility
        custom = TrackProtos.Event.Custom.newBuilder().apply {
          name = event
          putAllProperties(sanitizedProperties.toValueMap())
        }.build()
      }.build()
      val message = messageBuilder.build()
      heapApi.dataStoreSdkOperations.insertPendingMessage(
          environmentId = environment.envId,
          userId = environment.userId,
          sessionId = activeSession.id,
          time = timestamp,
          message = message)
      HeapLogger.trace(TrackedEventMessageLog(message))
    }
  }
}
