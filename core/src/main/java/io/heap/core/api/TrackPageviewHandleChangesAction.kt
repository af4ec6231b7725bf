/*
 * Calls handleChanges with UpdateResults read from a shared Ref, together with source and bridge
 * snapshots taken by the caller.
 */
package io.heap.core.api

import io.heap.core.api.plugin.contract.RuntimeBridge
import io.heap.core.api.plugin.contract.Source
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.state.model.UpdateResults

import java.util.Date

import kotlin.jvm.internal.Ref

internal class TrackPageviewHandleChangesAction(
    private val heapApi: HeapApiImpl,
    private val updateResults: Ref.ObjectRef<UpdateResults>,
    private val timestamp: Date,
    private val currentSources: Map<String, Source>,
    private val currentRuntimeBridges: List<RuntimeBridge>,
    private val sourceInfo: SourceInfo?
) : () -> Unit {
    override fun invoke() {
        // The Ref element is read when invoke runs, so it sees the value TrackPageviewAction
        // stored before queueing this action. The fifth argument is always null here.
        heapApi.handleChanges(
            updateResults.element,
            timestamp,
            currentSources,
            currentRuntimeBridges,
            null,
            sourceInfo
        )
    }
}
