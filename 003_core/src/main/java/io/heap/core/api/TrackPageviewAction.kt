/*
 * Records a source pageview in the state manager and publishes the result through a shared Ref. It
 * then queues TrackPageviewHandleChangesAction on the data store executor, which reads that Ref
 * later.
 */
package io.heap.core.api

import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.state.model.UpdateResults

import java.util.Date

import kotlin.jvm.internal.Ref

internal class TrackPageviewAction(
    private val updateResults: Ref.ObjectRef<UpdateResults>,
    private val heapApi: HeapApiImpl,
    private val properties: PageviewProperties,
    private val sourceInfo: SourceInfo?,
    private val timestamp: Date
) : () -> Unit {
    override fun invoke() {

        // This Ref is the one passed to the queued action, so it must be set before execute is
        // called. A source with no name is recorded as "(unnamed source)".
        updateResults.element =  heapApi.stateManager.trackSourcePageview(
           properties.sourceProperties,
           properties.componentOrClassName,
           properties.title,
           sourceInfo?.name ?: "(unnamed source)",
           timestamp
        )

        // Copies are taken now, so the queued action sees the sources and bridges as of this
        // pageview even if sourceManager changes first.
        val currentSources = heapApi.sourceManager.currentSources.toMap()
        val currentRuntimeBridges = heapApi.sourceManager.currentRuntimeBridges.toList()

        heapApi.dataStoreExecutor.execute(
            TrackPageviewHandleChangesAction(
                heapApi,
                updateResults,
                timestamp,
                currentSources,
                currentRuntimeBridges,
                sourceInfo
            )
        )
    }

}
