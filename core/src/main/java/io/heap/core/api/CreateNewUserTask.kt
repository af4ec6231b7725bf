package io.heap.core.api

import io.heap.core.common.proto.EnvironmentStateProtos
import io.heap.core.state.model.Outcomes
import java.util.Date

/**
 * Given an [EnvironmentStateProtos.EnvironmentState] and the [Outcomes] of the most recent subject
 * operation, create a new user if needed with the current identity, if any.
 *
 * @param api the [HeapApiImpl] instance.
 * @param environment the [EnvironmentStateProtos.EnvironmentState] that is in context.
 * @param timestamp the timestamp that corresponds to the time the API call was made.
 * @param outcomes an instance of [Outcomes] that indicates what was modified in the processing
 * pipeline for the current unit of work.
 */
internal class CreateNewUserTask(
    private val api: HeapApiImpl,
    private val environment: EnvironmentStateProtos.EnvironmentState,
    private val timestamp: Date,
    private val outcomes: Outcomes
) : () -> Unit {
    override fun invoke() {
        // An empty identity is turned into null, so the store gets no identity rather than an
        // empty one; whether a user is actually created is decided by the store.
        api.dataStoreSdkOperations.createNewUserIfNeeded(
            environment.envId,
            environment.userId,
            environment.identity.ifEmpty { null },
            timestamp,
            outcomes.receivedMetadata,
            outcomes.receivedMetadata
        )
    }
}
