/*
 * Removes one named event property from the current environment by handing a
 * RemoveEventPropertyUpdate to StateManager.performStateUpdate.
 */
package io.heap.core.state

import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State

/**
 * Changes: current environment (if any)
 * Side Effects: none
 */
internal class RemoveEventPropertyHandler(private val name: String) : (State) -> Outcomes {
    override fun invoke(state: State): Outcomes {
        val outcomes = Outcomes()
        // With no state loaded, it logs the name at debug level and returns fresh, unchanged
        // Outcomes.
        if (state == State.EMPTY) {
            HeapLogger.debug("No current environment loaded. SDK will not remove event property: $name.")
            return outcomes
        }
        StateManager.performStateUpdate(state, RemoveEventPropertyUpdate(name))
        return outcomes
    }
}
