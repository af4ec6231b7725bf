/*
 * Starts advertiser and vendor ID fetches on the shared info builder. Each fetch starts only when
 * the sanitized options enable capture of that ID.
 */
package io.heap.core.api

import io.heap.core.Options

internal class StartRecordingIdFetch(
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
