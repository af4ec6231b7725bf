/*
 * Contract for driving uploads: startUploading links an environment to an uploader, a store and a
 * StateManager, stopUploading ends that, and attemptUpload triggers an upload with an optional
 * callback.
 */
package io.heap.core.common.contract

import io.heap.core.api.contract.UploadCallback
import io.heap.core.state.StateManager

interface UploadCoordinatorService {

    var uploadInterval: Long

    fun startUploading(envId: String, dataUploaderService: DataUploaderService, dataStoreUploaderOperations: DataStoreUploaderOperations, stateManager: StateManager): Boolean

    fun stopUploading()

    fun attemptUpload(callback: UploadCallback?)

    interface Provider {
        val uploadCoordinatorService: UploadCoordinatorService
    }
}
