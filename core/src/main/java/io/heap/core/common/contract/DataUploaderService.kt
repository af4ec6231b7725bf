/*
 * Contract for uploading a store's pending data for an environment state within batch size and
 * count limits; its provider builds one from an InfoBuilder and a base URI.
 */
package io.heap.core.common.contract

import io.heap.core.common.proto.EnvironmentStateProtos
import java.net.URI

interface DataUploaderService {
    fun uploadEverything(dataStore: DataStoreUploaderOperations, environmentState: EnvironmentStateProtos.EnvironmentState, messageBatchSize: Int, maximumBatchCountPerUploadCycle: Int): Boolean

    interface Provider {
        fun getDataUploaderService(infoBuilder: InfoBuilder, baseUri: URI): DataUploaderService
    }
}
