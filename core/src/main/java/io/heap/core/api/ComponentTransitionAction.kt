/*
 * Stores one prepared component transition message when invoked, as a no-argument callable. It
 * writes the message to the pending-message store on the calling thread, keyed by the
 * environment's env and user ids and the session id, then logs the built message at trace level.
 */
package io.heap.core.api

import io.heap.core.common.proto.CommonProtos.SessionInfo
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos.Message
import io.heap.core.logs.HeapLogger
import io.heap.core.transform.TransformableEvent
import java.util.Date

internal class ComponentTransitionAction(
  private val heapApi: HeapApiImpl,
  private val environment: EnvironmentState,
  private val session: SessionInfo,
  private val timestamp: Date,
  private val messageBuilder: Message.Builder,
  private val transformableEvent: TransformableEvent
) : () -> Unit {

  override fun invoke() {
    // insert the message into the database
    heapApi.dataStoreSdkOperations.insertPendingMessage(
      environment.envId,
      environment.userId,
      session.id,
      timestamp,
      messageBuilder,
      transformableEvent
    )

    // The builder is built again here only to produce the logged text.
    HeapLogger.trace { "Committed component transition event message:\n ${messageBuilder.build()}" }
  }

}
