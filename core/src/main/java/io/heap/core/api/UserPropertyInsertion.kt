/*
 * Packages a write of sanitized user properties as a runnable task, tied to the environment and
 * user from the given state.
 */
package io.heap.core.api

import io.heap.core.state.model.State

internal class UserPropertyInsertion(
    private val sanitizedProperties: Map<String, String>,
    private val heapApi: HeapApiImpl,
    private val currentState: State
) : () -> Unit {
    override fun invoke() {
        // An empty map writes nothing; each entry becomes its own store call.
        sanitizedProperties.forEach {
            heapApi.dataStoreSdkOperations.insertOrUpdateUserProperty(
                currentState.environment.envId,
                currentState.environment.userId,
                it.key,
                it.value
            )
        }
    }
}
