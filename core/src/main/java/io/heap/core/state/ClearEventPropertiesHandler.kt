/*
 * Empties the current environment's event properties by passing the ClearEventPropertiesUpdate
 * object to StateManager.performStateUpdate. With State.EMPTY it only logs at debug level and
 * returns fresh Outcomes.
 */
package io.heap.core.state

import io.heap.core.logs.HeapLogger
import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State

/**
 * Changes: current environment (if any)
 * Side Effects: none
 */
internal object ClearEventPropertiesHandler : (State) -> Outcomes {
    override fun invoke(state: State): Outcomes {
        val outcomes = Outcomes()
        if (state == State.EMPTY) {
            HeapLogger.debug("No current environment loaded. SDK will not clear event properties.")
            return outcomes
        }
        StateManager.performStateUpdate(state, ClearEventPropertiesUpdate)
        return outcomes
    }
}
