package io.heap.core.api

import io.heap.core.api.model.InteractionEvent

/**
 * Calls [InteractionEvent.commit] on the given event.
 *
 * @property interactionEvent [InteractionEvent] that will be committed.
 */
internal class InteractionCommitAction(private val interactionEvent: InteractionEvent) : () -> Unit {
    /**
     * The commit happens only when this action is invoked, not at construction.
     */
    override fun invoke() {
        interactionEvent.commit()
    }
}
