/*
 * Records a pageview coming from a source library. It first makes sure a session covers the
 * timestamp, then stores the pageview details as the last pageview. Both steps share one Outcomes,
 * which is returned.
 */
package io.heap.core.state

import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State
import java.net.URI
import java.util.Date

/**
 * Changes: environment (the last pageview information)
 * Side Effects: session
 */
internal class TrackSourcePageviewHandler(
    private val sourceLibraryName: String,
    private val stateManager: StateManager,
    private val timestamp: Date,
    private val pageviewSourceProperties: Map<String, String>,
    private val pageviewProperties: Map<String, String>,
    private val componentOrClassName: String?,
    private val title: String?,
    private val uri: URI?
) : (State) -> Outcomes {
    override fun invoke(state: State): Outcomes {
        val outcomes = Outcomes()
        // An empty state means recording has not started, so the pageview is dropped with a debug
        // hint naming the source library.
        if (state == State.EMPTY) {
            HeapLogger.debug("Heap.trackPageview was called before Heap.startRecording and will not be recorded. It is possible that the $sourceLibraryName library was not properly configured.")
            return outcomes
        }
        // This runs before the pageview update, so the session that the pageview attaches to is
        // already created or extended for the same timestamp.
        stateManager.createNewSessionOrExtendExisting(state, outcomes, timestamp)

        // The nullable component name, title and URI are passed through unchanged, alongside both
        // property maps.
        StateManager.updateLastPageview(
            state,
            outcomes,
            pageviewSourceProperties,
            pageviewProperties,
            componentOrClassName,
            title,
            uri,
            timestamp
        )
        return outcomes
    }
}
