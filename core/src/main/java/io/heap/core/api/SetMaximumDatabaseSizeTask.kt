package io.heap.core.api

import io.heap.core.state.model.State

/**
 * Given the current [State], update the maximum database size.
 *
 * @param api the [HeapApiImpl] instance.
 * @param state the current state of the SDK environment.
 */
internal class SetMaximumDatabaseSizeTask(private val api: HeapApiImpl, private val state: State) :
    () -> Unit {
    override fun invoke() {
        // The option value is passed straight through, with no bounds applied here.
        api.dataStoreSdkOperations.setMaximumDatabaseSize(state.options.maximumDatabaseSize)
    }
}
