/*
 * Runs as a no-argument function whose only work is committing the given interaction event.
 */
package io.heap.core.api

import io.heap.core.api.model.InteractionEvent

internal class TrackInteractionCommitAction(
    private val interactionEvent: InteractionEvent
) : () -> Unit {
    override fun invoke() {
        interactionEvent.commit()
    }
}
