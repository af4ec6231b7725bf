package io.heap.core.state

import io.heap.core.common.contract.InfoBuilder
import io.heap.core.state.model.State
import java.util.Date

/**
 * Resumes a long session using the initial session metadata from the state's options.
 */
class ResumeLongSessionUpdate(
    private val state: State,
    private val timestamp: Date,
    private val infoBuilder: InfoBuilder
): () -> Unit {
    /**
     * The action throws HeapException when the state's options lack initial session metadata.
     */
    override fun invoke() {
        StateManager.performStateUpdate(
            state,
            ResumeLongSessionAction(state, timestamp, infoBuilder)
        )
    }
}
