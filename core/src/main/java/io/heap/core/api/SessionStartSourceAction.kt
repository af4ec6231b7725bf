/*
 * Tells one named source that a session began, passing the session id, timestamp and foreground
 * state, then logs completion under the source's key.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.api.visibility.CurrentActivityTracker
import io.heap.core.common.proto.CommonProtos
import io.heap.core.logs.HeapLogger
import java.util.Date

internal class SessionStartSourceAction(
  private val sourceEntry: Map.Entry<String, Source>,
  private val activeSession: CommonProtos.SessionInfo,
  private val timestamp: Date
) {

  suspend fun run() {
    sourceEntry.value.run {
      onSessionStart(
        activeSession.id,
        timestamp,
        AppVisibilityManager.isInForeground()
      )
      // The trace runs once onSessionStart has returned.
      HeapLogger.trace(
        "Source ${sourceEntry.key} has completed all work related to " +
            "session initialization."
      )
      // If no activity is tracked, nothing more is sent.
      CurrentActivityTracker.activity?.also { onActivityForegrounded(it, timestamp) }
    }
  }
}
