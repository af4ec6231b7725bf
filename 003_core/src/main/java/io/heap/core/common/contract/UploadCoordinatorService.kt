package io.heap.core.common.contract

import io.heap.core.api.contract.UploadCallback
import io.heap.core.state.StateManager

interface UploadCoordinatorService {
    /**
     * Starts the uploading task so the uploader service can start receiving messages.
     *
     * @return Whether the task was actually created.
     */
    fun startUploading(
        envId: String,
        dataUploaderService: DataUploaderService,
        dataStoreUploaderOperations: DataStoreUploaderOperations,
        stateManager: StateManager
    ): Boolean

    /**
     * Stops the task created by startUploading.
     */
    fun stopUploading()

    /**
     * The callback is nullable, so an upload can be attempted without being notified of its
     * outcome.
     */
    fun attemptUpload(callback: UploadCallback?)

    interface Provider {
        val uploadCoordinatorService: UploadCoordinatorService
    }
}
