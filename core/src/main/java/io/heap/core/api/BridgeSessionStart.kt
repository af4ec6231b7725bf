/*
 * Tells a runtime bridge that a session started, passing the session id, the timestamp and whether
 * the app is in the foreground, then replays the current activity, if one is tracked.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.api.visibility.CurrentActivityTracker
import io.heap.core.common.proto.CommonProtos
import java.util.Date

internal suspend fun bridgeSessionStart(
    bridge: RuntimeBridge,
    activeSession: CommonProtos.SessionInfo,
    timestamp: Date
) {
    bridge.onSessionStart(activeSession.id, timestamp, AppVisibilityManager.isInForeground())
    CurrentActivityTracker.activity?.let { bridge.onActivityForegrounded(it, timestamp) }
}
