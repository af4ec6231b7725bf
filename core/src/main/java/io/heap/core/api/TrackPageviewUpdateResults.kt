/*
 * When invoked, records a source pageview in state. Only if the outcomes will create an event does
 * it notify the Contentsquare integration and run the synchronous transform; the UpdateResults are
 * returned either way.
 */
package io.heap.core.api

import io.heap.core.api.plugin.model.PageviewProperties
import io.heap.core.api.plugin.model.SourceInfo
import io.heap.core.state.model.UpdateResults
import java.util.Date

internal class TrackPageviewUpdateResults(
    private val heapApi: HeapApiImpl,
    private val pageviewProperties: PageviewProperties,
    private val sourceLibrary: SourceInfo?,
    private val timestamp: Date,
) : () -> UpdateResults {
    operator override fun invoke(): UpdateResults {
        // A missing source library is recorded under the fixed name "(unnamed source)", so this
        // call never gets a null source name.
        val updateResults: UpdateResults = heapApi.stateManager.trackSourcePageview(
            pageviewProperties.sourceProperties,
            pageviewProperties.properties,
            pageviewProperties.componentOrClassName,
            pageviewProperties.title,
            pageviewProperties.uri,
            sourceLibrary?.name ?: "(unnamed source)",
            timestamp
        )


        with(updateResults) {
            if (outcomes.willTriggerEventCreation()) {
                // Pageviews coming from the Contentsquare integration are not reported back to it.
                if (sourceLibrary?.name != "cs_integration") {
                    heapApi.contentsquareExternalIntegrationProvider.contentsquareExternalIntegration?.onTrackHeapPageview(pageviewProperties.componentOrClassName, timestamp)
                }
                // Runs after the integration callback, with the same timestamp and source library
                // given to the state call.
                heapApi.doSyncTransformAndHandleChanges(this, timestamp, sourceLibrary)
            }
        }
        return updateResults
    }
}
