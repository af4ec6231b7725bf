/*
 * Adapts a provider into a function that reads its prune service on every call instead of storing
 * it.
 */
package io.heap.core.api

import io.heap.core.common.contract.DataStorePruneService

internal class DataStorePruneServiceGetter(
    private val provider: DataStorePruneService.Provider
) : () -> DataStorePruneService {
    override fun invoke(): DataStorePruneService {
        return provider.dataStorePruneService
    }
}
