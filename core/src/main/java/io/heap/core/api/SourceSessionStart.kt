/*
 * Tells one named source that a session started, writes a trace log once that call returns, then
 * replays the current foreground activity to it if one is tracked.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.visibility.AppVisibilityManager
import io.heap.core.api.visibility.CurrentActivityTracker
import io.heap.core.common.proto.CommonProtos
import io.heap.core.logs.HeapLogger
import java.util.Date

internal suspend fun sourceSessionStart(
    sourceEntry: Map.Entry<String, Source>,
    activeSession: CommonProtos.SessionInfo,
    timestamp: Date
) {
    val source = sourceEntry.value
    source.onSessionStart(activeSession.id, timestamp, AppVisibilityManager.isInForeground())
    // The entry key is used only in this trace, which runs after onSessionStart has returned.
    HeapLogger.trace(
        "Source ${sourceEntry.key} has completed all work related " +
            "to session initialization."
    )
    CurrentActivityTracker.activity?.let { source.onActivityForegrounded(it, timestamp) }
}
