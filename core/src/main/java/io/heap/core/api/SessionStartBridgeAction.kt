/*
 * Tells one runtime bridge that a session began, passing the session id, timestamp and current
 * foreground state.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.api.visibility.CurrentActivityTracker
import io.heap.core.common.proto.CommonProtos
import java.util.Date

internal class SessionStartBridgeAction(
  private val bridge: RuntimeBridge,
  private val activeSession: CommonProtos.SessionInfo,
  private val timestamp: Date
) {

  suspend fun run() {
    bridge.run {
      onSessionStart(
        activeSession.id,
        timestamp,
        AppVisibilityManager.isInForeground()
      )
      // The bridge hears of a foregrounded activity only when one is tracked, and only after
      // onSessionStart returns.
      CurrentActivityTracker.activity?.also { onActivityForegrounded(it, timestamp) }
    }
  }
}
