/*
 * Wraps a provider as a no-argument function that reads its uploadCoordinatorService property on
 * every invocation, with no caching.
 */
package io.heap.core.api

import io.heap.core.common.contract.UploadCoordinatorService

/**
 * Obtains an UploadCoordinatorService instance from some provider.
 */
internal class UploadCoordinatorServiceLookup(
    private val uploadCoordinatorServiceProvider: UploadCoordinatorService.Provider,
) : () -> UploadCoordinatorService {
    operator override fun invoke(): UploadCoordinatorService {
        return uploadCoordinatorServiceProvider.uploadCoordinatorService
    }
}
