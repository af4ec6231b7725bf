/*
 * Loads and saves environment state protos by environment id, with a provider interface exposing
 * the store.
 */
package io.heap.core.common.contract

import io.heap.core.common.proto.EnvironmentStateProtos

interface StateStoreService {
    /**
     * The nullable return means callers must handle the case where no state comes back.
     */
    fun loadEnvironmentState(environmentId: String): EnvironmentStateProtos.EnvironmentState?

    fun saveEnvironmentState(environmentState: EnvironmentStateProtos.EnvironmentState)

    interface Provider {
        val stateStoreService: StateStoreService
    }
}
