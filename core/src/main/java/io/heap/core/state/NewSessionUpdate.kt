/*
 * Wraps NewSessionPageviewAction in a no-argument function that, when invoked, applies it to the
 * given state through StateManager.performStateUpdate.
 */
package io.heap.core.state

import io.heap.core.common.contract.InfoBuilder
import io.heap.core.state.model.State
import java.util.Date

class NewSessionUpdate(
    private val state: State,
    private val timestamp: Date,
    private val infoBuilder: InfoBuilder
): () -> Unit  {

    override fun invoke() {
        StateManager.performStateUpdate(state, NewSessionPageviewAction(timestamp, infoBuilder))
    }
}
