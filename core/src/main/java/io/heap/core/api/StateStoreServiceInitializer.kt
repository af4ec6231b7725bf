/*
 * Deferred lookup that reads the state store service from the provider each time it is invoked.
 */
package io.heap.core.api

import io.heap.core.common.contract.StateStoreService

internal class StateStoreServiceInitializer(
        private val stateStoreServiceProvider: StateStoreService.Provider
) : () -> StateStoreService {

    override fun invoke(): StateStoreService {
        return stateStoreServiceProvider.stateStoreService
    }
}
