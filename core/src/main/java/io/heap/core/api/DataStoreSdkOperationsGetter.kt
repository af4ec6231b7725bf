/*
 * Adapts a provider into a function that reads its SDK operations on every call instead of storing
 * them.
 */
package io.heap.core.api

import io.heap.core.common.contract.DataStoreSdkOperations

internal class DataStoreSdkOperationsGetter(
    private val provider: DataStoreSdkOperations.Provider
) : () -> DataStoreSdkOperations {
    override fun invoke(): DataStoreSdkOperations {
        return provider.dataStoreSdkOperations
    }
}
