/*
 * Runs an ExtendSessionAction through StateManager.performStateUpdate on the given state, setting
 * its session expiration to targetExpirationDate and recording application info.
 */
package io.heap.core.state

import io.heap.core.common.contract.InfoBuilder
import io.heap.core.state.model.State

class ExtendSessionUpdate(
    private val state: State,
    private val targetExpirationDate: Long,
    private val infoBuilder: InfoBuilder
): () -> Unit {
    override fun invoke() {
        StateManager.performStateUpdate(
            state,
            ExtendSessionAction(state, targetExpirationDate, infoBuilder)
        )
    }
}
