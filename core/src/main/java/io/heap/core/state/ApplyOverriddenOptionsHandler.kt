/*
 * When state is loaded, swaps its options for the result of overridesMaskTextOptions and sets
 * recordingStarted on the returned Outcomes. For State.EMPTY it returns default Outcomes and
 * changes nothing.
 */
package io.heap.core.state

import io.heap.core.state.model.Outcomes
import io.heap.core.state.model.State
import io.heap.core.support.overridesMaskTextOptions

/**
 * Changes: options
 * Side Effects: none
 */
internal object ApplyOverriddenOptionsHandler : (State) -> Outcomes {
    override fun invoke(state: State): Outcomes {
        val outcomes = Outcomes()
        if (state != State.EMPTY) {
            state.options = state.options.overridesMaskTextOptions()
            outcomes.recordingStarted = true
        }
        return outcomes
    }
}
