/*
 * Adapts a provider into a function that reads its uploader operations on every call instead of
 * storing them.
 */
package io.heap.core.api

import io.heap.core.common.contract.DataStoreUploaderOperations

internal class DataStoreUploaderOperationsGetter(
    private val provider: DataStoreUploaderOperations.Provider
) : () -> DataStoreUploaderOperations {
    override fun invoke(): DataStoreUploaderOperations {
        return provider.dataStoreUploaderOperations
    }
}
