package io.heap.core.state

import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State
import java.util.Date

/**
 * Changes: environment (if active session id matches [sessionId])
 * Side Effects: none
 */
internal class ExtendSpecificSessionHandler(
    private val sessionId: String,
    private val timestamp: Date,
    private val stateManager: StateManager,
    private val preferredExpirationDate: Date
) : (State) -> Outcomes {
    override fun invoke(state: State): Outcomes {
        val outcomes = Outcomes()
        // If the given session id isn't the active session, do nothing
        if (state.environment.activeSession.id != sessionId) {
            return outcomes
        }
        // Extends only when the ids match, so a call carrying an outdated session id never
        // prolongs whichever session replaced it.
        StateManager.extendSession(state, timestamp, outcomes, stateManager.infoBuilder, preferredExpirationDate)
        return outcomes
    }
}
