/*
 * Prepares state for an uncommitted interaction event. It writes the current state into one shared
 * Ref and stops with a debug log if recording has not started. Otherwise it renews an expired
 * session, writes the result into the second Ref, and passes that result to handleChanges. The
 * caller can read both Refs after invoke returns.
 */
package io.heap.core.api

import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.State
import io.heap.core.state.model.UpdateResults

import java.util.Date

import kotlin.jvm.internal.Ref

internal class UncommittedInteractionEventAction(
    private val currentState: Ref.ObjectRef<State>,
    private val heapApi: HeapApiImpl,
    private val sourceInfo: SourceInfo?,
    private val results: Ref.ObjectRef<UpdateResults>,
    private val timestamp: Date
) : () -> Unit {

    override fun invoke() {
        currentState.element = heapApi.stateManager.currentState()
        // An EMPTY state is treated as recording not started. In that case the results Ref is left
        // untouched and handleChanges is not called.
        if (currentState.element == State.EMPTY) {
            if (sourceInfo == null) {
                HeapLogger.debug("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded.")
            } else {
                HeapLogger.debug("Heap.uncommitedInteractionEvent was called before Heap.startRecording and the event will not be recorded. It is possible that the {${sourceInfo.name}} library was not properly configured.")
            }
            return
        }

        // The renewed-session result is stored in the Ref before use, so the caller can read the
        // same UpdateResults that handleChanges received.
        results.element = heapApi.stateManager.renewExpiredSession(true, timestamp)

        // Copies of the sources and bridges are taken so that handleChanges works on fixed
        // collections.
        val currentSources = heapApi.sourceManager.currentSources.toMap()
        val currentRuntimeBridges = heapApi.sourceManager.currentRuntimeBridges.toList()
        heapApi.handleChanges(
            results.element,
            timestamp,
            currentSources,
            currentRuntimeBridges,
            null,
            sourceInfo
        )
    }
}
