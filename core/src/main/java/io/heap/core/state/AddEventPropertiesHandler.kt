/*
 * Adds already sanitized event properties to the current environment. The returned Outcomes is
 * always fresh and is never changed here.
 */
package io.heap.core.state

import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State

/**
 * Changes: current environment (if any)
 * Side Effects: none
 */
internal class AddEventPropertiesHandler(private val sanitizedProperties: Map<String, String>) : (State) -> Outcomes {
    override fun invoke(state: State): Outcomes {
        val outcomes = Outcomes()
        if (state == State.EMPTY) {
            HeapLogger.debug("No current environment loaded. SDK will not add event properties.")
            return outcomes
        }
        // With no environment loaded, the early return above means only a debug log is written and
        // nothing is stored.
        StateManager.performStateUpdate(state, AddEventPropertiesUpdate(sanitizedProperties))
        return outcomes
    }
}
