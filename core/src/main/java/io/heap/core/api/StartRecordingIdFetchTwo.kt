package io.heap.core.api

import io.heap.core.Options

/**
 * Runs the same checks as StartRecordingIdFetchOne, fetching only the IDs the options enable.
 */
internal class StartRecordingIdFetchTwo(
        private val sanitizedOptions: Options,
        private val heapApi: HeapApiImpl
) : () -> Unit {

    override fun invoke() {
        // Trigger background IDs collection
        if (sanitizedOptions.captureAdvertiserId) {
            heapApi.infoBuilder.fetchAdvertiserId()
        }
        if (sanitizedOptions.captureVendorId) {
            heapApi.infoBuilder.fetchVendorId()
        }
    }
}
